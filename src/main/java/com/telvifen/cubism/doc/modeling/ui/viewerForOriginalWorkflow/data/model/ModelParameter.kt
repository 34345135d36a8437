/*
 * Abstract model parameter whose id, opacity, scale and rotation are read-only and whose name can
 * change.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model

abstract class ModelParameter {
    abstract val id: String
    abstract var name: String  // 変更可

    abstract val opacity: Float
    abstract val scale: Float
    abstract val rotation: Float
}

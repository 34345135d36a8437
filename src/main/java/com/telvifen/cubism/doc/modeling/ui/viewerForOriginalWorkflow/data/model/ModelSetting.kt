/*
 * Abstract setting identified by key, with a fixed title, a changeable float value and an editable
 * flag.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model

abstract class ModelSetting {
    abstract val key: String
    abstract val title: String

    abstract var value: Float  // 値は変更可能

    abstract var enabled: Boolean  // 編集できるか
}

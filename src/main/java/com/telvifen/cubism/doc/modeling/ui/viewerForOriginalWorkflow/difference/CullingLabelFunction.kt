/*
 * Turns a drawable's culling flag into one of two translated message strings, picked by
 * isCullingEnabled and returned as Any.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.difference

import app.text.Messages
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.isCullingEnabled
import com.telvifen.sdk.cubism.core.CubismDrawableView

object CullingLabelFunction : (CubismDrawableView) -> Any{

    override fun invoke(drawable: CubismDrawableView): Any {
        return if (drawable.isCullingEnabled()) {
            Messages.instance.translate("CUB3-2076")
        } else {
            Messages.instance.translate("CUB3-1651")
        }
    }
}

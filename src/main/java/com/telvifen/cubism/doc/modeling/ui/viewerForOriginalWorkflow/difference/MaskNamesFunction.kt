/*
 * Function object that returns a drawable's mask description with names by delegating to the
 * getMaskDescriptionWithNames extension.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.difference

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.getMaskDescriptionWithNames
import com.telvifen.sdk.cubism.core.CubismDrawableView

object MaskNamesFunction : (CubismDrawableView) -> Any{

    override fun invoke(drawable: CubismDrawableView): Any {
        return drawable.getMaskDescriptionWithNames()
    }
}

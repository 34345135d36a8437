/*
 * Function object that returns the size of a drawable's vertexPositions array, boxed as Any.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.difference

import com.telvifen.sdk.cubism.core.CubismDrawableView

object VertexCountFunction : (CubismDrawableView) -> Any {
    override fun invoke(drawable: CubismDrawableView): Any {
        return drawable.vertexPositions.size
    }
}

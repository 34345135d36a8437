/*
 * Counts triangles as the index count divided by three; for example, 12 indices give 4, and
 * integer division drops any remainder.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.difference

import com.telvifen.sdk.cubism.core.CubismDrawableView

object TriangleCountFunction : (CubismDrawableView) -> Any{

    override fun invoke(drawable: CubismDrawableView): Any {
        return drawable.indices.size / 3
    }
}

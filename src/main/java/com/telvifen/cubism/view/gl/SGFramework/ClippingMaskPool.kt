package com.telvifen.cubism.view.gl.SGFramework

/**
 * ビューウインドウの寸法 (in logical pixels of the view panel).
 */
object ClippingMaskPool {
    /**
     * A fixed value that does not change with the panel size.
     */
    object Sizes {
        /** The height of the tab strip above the views of a tab box. */
        fun headerHeight(): Float = 24f
    }
}

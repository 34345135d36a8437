package com.telvifen.cubism.view.gl.SGFramework

import com.telvifen.ui.FlatLaF.FlatLaFCommon

/**
 * ビューウインドウの色 (from the look and feel's theme).
 */
enum class SGColors {
    /** The background of the view panel, where no view is drawn. */
    ViewBackground {
        // The theme is read on every call, so a theme change shows on the next draw.
        override fun toARGB(): Int = FlatLaFCommon.theme.viewportBackground.rgb
    };

    abstract fun toARGB(): Int
}

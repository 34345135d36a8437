package com.telvifen.cubism.view.gl.SGFramework

import com.telvifen.ui.FlatLaF.FlatLaFCommon
import java.awt.Color

/**
 * ビューウインドウの描画スタイル.
 */
object SGStyle {
    /** The line around a view area: the accent colour for the active one. */
    object ViewAreaLine {
        val instance get() = this

        /**
         * Both colours are read from the current theme on each call.
         */
        fun activeColor(): Color = FlatLaFCommon.theme.accent()

        fun inactiveColor(): Color = FlatLaFCommon.theme.panelBackground()
    }
}

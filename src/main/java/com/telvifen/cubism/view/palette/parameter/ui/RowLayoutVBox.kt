package com.telvifen.cubism.view.palette.parameter.ui

import com.telvifen.ui.container.CVBox

/**
 * パラメータ行を縦に並べるパネル: the rows of the parameter palette; it can take the keyboard
 * focus (for the palette's shortcuts).
 */
open class RowLayoutVBox : CVBox() {
    init {
        // Without this the panel cannot take the keyboard focus, so the palette's shortcut keys
        // would not reach it.
        jPanel.isFocusable = true
    }
}

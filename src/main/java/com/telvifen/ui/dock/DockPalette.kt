/*
 * Builds a CPMPalette from the id and title and keeps the given widget in its own field. The
 * widget is not passed to the palette, so the palette's getPanel returns the dummy label.
 */
package com.telvifen.ui.dock

import com.telvifen.ui.CWidget

/**
 * ドック用のパレット。
 *
 * 内部に [CPMPalette] を保持し、自身をそのプロパティに登録する。
 */
class DockPalette(paletteId: String, paletteTitle: String, component: CWidget) {

    private var widget: CWidget = component

    var palette = CPMPalette(CPaletteId(paletteId), paletteTitle)
        private set

    init {
        palette.setProperty(REF_KEY, this)
    }

    companion object DockPaletteCompanion {
        private const val REF_KEY = "CDockPalette#Ref"
    }
}

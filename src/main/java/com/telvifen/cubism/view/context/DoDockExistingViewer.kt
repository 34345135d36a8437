package com.telvifen.cubism.view.context

import com.telvifen.ui.dock.CPaletteId

/**
 * Docks a palette into the main window ([paletteId], or the type's own when null); [DockExistingViewerType.SELECT_ONLY]
 * only shows it where it is.
 */
object DoDockExistingViewer {
    fun execute(view: CEViewContext, source: EventSource, type: DockExistingViewerType, paletteId: CPaletteId?) {
        val dock = view.completePack.mainFrameCtrl.dockManager
        // An explicit [paletteId] wins over the type's own; if no palette is found, nothing
        // changes and the window menu is left as it is.
        val palette = dock.paletteManager.findPalette(paletteId ?: type.paletteId) ?: return
        // SELECT_ONLY leaves the palette where it is; every other type docks it.
        if (type == DockExistingViewerType.SELECT_ONLY) {
            dock.paletteManager.setPaletteVisible(palette, true)
        } else {
            dock.paletteManager.dockPalette(palette)
        }
        // Refreshed after either path so the window menu matches the palettes' new state.
        dock.updateWindowMenuItem()
    }
}

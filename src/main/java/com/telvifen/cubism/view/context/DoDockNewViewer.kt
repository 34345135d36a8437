package com.telvifen.cubism.view.context

/** Opens a palette in a window of its own, beside the view. */
object DoDockNewViewer {
    fun execute(view: CEViewContext, source: EventSource, type: DockNewViewerType) {
        val dock = view.completePack.mainFrameCtrl.dockManager
        // If no palette is found, nothing happens.
        val palette = dock.paletteManager.findPalette(type.paletteId) ?: return
        dock.paletteManager.floatPalette(palette)
        // Keeps the window menu in step with the floated palette.
        dock.updateWindowMenuItem()
    }
}

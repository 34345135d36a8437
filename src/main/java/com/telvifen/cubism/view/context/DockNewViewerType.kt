package com.telvifen.cubism.view.context

import com.telvifen.ui.dock.CPaletteId

/** The palettes that [DoDockNewViewer] opens in a window of their own. */
enum class DockNewViewerType(val paletteId: CPaletteId) {
    /**
     * Looked up as-is by findPalette; an id no palette has makes the command do nothing.
     */
    PARAMETARS(CPaletteId("Parameter")),
    TIMELINE(CPaletteId("timeline")),
    /** The scene (cut) palette. */
    CUTO_PALETTE(CPaletteId("Scene")),
}

package com.telvifen.cubism.view.context

import com.telvifen.ui.dock.CPaletteId

/** The palettes that [DoDockExistingViewer] brings back into the main window. */
enum class DockExistingViewerType(val paletteId: CPaletteId) {
    /**
     * These ids are what findPalette is given; a palette registered under another id is not found
     * and the command does nothing.
     */
    PARAMETERS(CPaletteId("Parameter")),
    TIMELINE(CPaletteId("timeline")),
    /** The scene (cut) palette. */
    CUTO_PALETTE(CPaletteId("Scene")),
    /** Only brings the inspector of the selection to the front, where it already is. */
    SELECT_ONLY(CPaletteId("Inspector")),
}

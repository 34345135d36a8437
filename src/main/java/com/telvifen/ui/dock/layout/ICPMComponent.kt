package com.telvifen.ui.dock.layout

import com.telvifen.ui.CWidget
import com.telvifen.ui.dock.CPMPalette
import com.telvifen.ui.dock.CPMPaletteManager

/**
 * パレットレイアウトの要素: a box of palettes ([CPMPaletteBox]) or a split of other parts
 * ([CPMSplitContainer]). The layout is saved with the workspace; the widgets are made from it
 * ([rebuild]).
 */
interface ICPMComponent {
    /** The widget that shows this part (null before [rebuild]). */
    val panel: CWidget?

    /** The parts inside this one (none for a palette box). */
    val contents: List<ICPMComponent>

    /** The palette boxes of this part, in order. */
    fun paletteBoxes(): List<CPMPaletteBox>

    /** The box that holds [pa], null when no box of this part does. */
    fun getPaletteBoxFor(pa: CPMPalette): CPMPaletteBox? = paletteBoxes().firstOrNull { it.contains(pa) }

    /** Makes the widgets of this part anew, with the palettes of [manager]. */
    fun rebuild(manager: CPMPaletteManager)
}

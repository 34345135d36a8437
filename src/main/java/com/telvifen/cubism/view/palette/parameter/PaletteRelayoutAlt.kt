package com.telvifen.cubism.view.palette.parameter

/**
 * A callback that lays the palette out again; invoking it only calls ParameterPalette.relayout.
 */
internal class PaletteRelayoutAlt(
    private val palette: ParameterPalette
) : () -> Unit {
    /**
     * Same relayout as PaletteRelayout, as a separate callback.
     */
    fun refreshLayoutAgain() {
        palette.relayout()
    }

    override fun invoke() {
        this.refreshLayoutAgain()
    }
}

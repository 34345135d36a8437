/*
 * Adapts the palette's relayout into a no-argument callback.
 */
package com.telvifen.cubism.view.palette.parameter

internal class PaletteRelayout(
    private val palette: ParameterPalette
) : () -> Unit {
    fun refreshLayout() {
        palette.relayout()
    }

    override fun invoke() {
        this.refreshLayout()
    }
}

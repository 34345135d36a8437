package com.telvifen.cubism.view.palette.parameter

internal class ThirdLayoutRefreshLambda(
    private val palette: ParameterPalette
) : () -> Unit {
    /**
     * Same relayout as LayoutRefreshLambda, as a separate callback.
     */
    fun refreshLayoutLater() {
        palette.relayout()
    }

    override fun invoke() {
        this.refreshLayoutLater()
    }
}

package com.telvifen.cubism.view.palette.parameter

internal class SecondLayoutRefreshLambda(
    private val palette: ParameterPalette
) : () -> Unit {
    /**
     * Same relayout as LayoutRefreshLambda, as a separate callback.
     */
    fun refreshLayoutAgain() {
        palette.relayout()
    }

    override fun invoke() {
        this.refreshLayoutAgain()
    }
}

/*
 * As a no-argument function, each call refreshes the edit mode's complete pack palettes: deformer
 * palette first, then part palette.
 */
package com.telvifen.cubism.doc

/**
 * デフォーマパレットとパーツパレットを更新する
 */
internal class PaletteRefresher(private val editMode: ACEditMode) : () -> Unit {
    override fun invoke() {
        refreshPalettes()
    }

    /**
     * パレットの更新
     */
    private fun refreshPalettes() {
        editMode.completePack.updateDeformerPalette()
        editMode.completePack.updatePartPalette()
    }
}

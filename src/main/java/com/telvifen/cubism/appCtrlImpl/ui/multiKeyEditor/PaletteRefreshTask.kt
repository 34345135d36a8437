/*
 * Callable task that refreshes the owning editor's part palette when invoked.
 */
package com.telvifen.cubism.appCtrlImpl.ui.multiKeyEditor

internal class PaletteRefreshTask(private val owner: MultiKeyEditor) : () -> Unit {
    override fun invoke() {
        owner.completePack.updatePartPalette()
    }
}

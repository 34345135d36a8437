/*
 * Closes a physics dialog by disposing it; invoke, closeDialog and perform all do just that and
 * touch no shared state.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

internal class CloseDialogAction(
    private val dialog: PhysicsPanel.PhysicsDialog,
) : () -> kotlin.Unit {
    override fun invoke() {
        closeDialog()
    }

    fun closeDialog() {
        this.dialog.dispose()
    }

    fun perform() {
        dialog.dispose()
    }
}

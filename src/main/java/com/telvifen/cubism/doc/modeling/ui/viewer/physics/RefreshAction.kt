/*
 * Re-evaluates whether the dialog's OK button is enabled by calling updateOkEnabled on each
 * invocation.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

internal class RefreshAction(
    private val dialog: PhysicsPanel.PhysicsDialog,
) : () -> kotlin.Unit {
    override fun invoke() {
        refreshSettings()
    }

    fun refreshSettings() {
        this.dialog.updateOkEnabled()
    }
}

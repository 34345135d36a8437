/*
 * Cancels a physics dialog by setting the shared flag to false and then disposing the dialog, so
 * the flag's holder sees false once it closes.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import kotlin.jvm.internal.Ref

internal class CancelDialogAction(
    private val flag: Ref.BooleanRef,
    private val dialog: PhysicsPanel.PhysicsDialog,
) : () -> kotlin.Unit {
    override fun invoke() {
        cancelAndDispose()
    }

    fun cancelAndDispose() {
        this.flag.element = false
        this.dialog.dispose()
    }
}

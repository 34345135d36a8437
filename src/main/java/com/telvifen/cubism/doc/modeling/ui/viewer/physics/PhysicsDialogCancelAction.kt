package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import kotlin.jvm.internal.Ref

/**
 * The flag is shared by reference, so the code that opened the dialog sees it cleared.
 */
internal class PhysicsDialogCancelAction(
    private val flag: Ref.BooleanRef,
    private val dialog: PhysicsPanel.PhysicsDialog,
) : () -> kotlin.Unit {
    override fun invoke() {
        cancelDialog()
    }

    /**
     * Clears the flag before disposal so the caller reads the dialog as cancelled.
     */
    fun cancelDialog() {
        this.flag.element = false
        this.dialog.dispose()
    }
}

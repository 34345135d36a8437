package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import kotlin.jvm.functions.Function0

class PhysicsOutputRefreshAction(
    private val dialog: PhysicsDialog
) : Function0<Unit> {
    /**
     * Only re-runs the dialog's OK-enable check and holds no state of its own.
     */
    override fun invoke() {
        dialog.updateOkEnabled()
    }
}

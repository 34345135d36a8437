/*
 * Calls the dialog's updateOkEnabled each time it is invoked, so it can serve as a change callback
 * that refreshes the OK state.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsPanel.PhysicsDialog
import kotlin.jvm.functions.Function0

class PhysicsOutputRefreshAction(
    private val dialog: PhysicsDialog
) : Function0<Unit> {
    override fun invoke() {
        dialog.updateOkEnabled()
    }
}

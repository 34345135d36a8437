/*
 * Forwards each call to the dialog's updateOkEnabled, so it can serve as a callback whenever the
 * inputs change.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsPanel.PhysicsDialog
import kotlin.jvm.functions.Function0

class OkEnabledRefreshAction(
    private val dialog: PhysicsDialog
) : Function0<Unit> {
    override fun invoke() {
        dialog.updateOkEnabled()
    }
}

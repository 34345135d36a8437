/*
 * Closes the physics dialog by calling dispose on it each time it is invoked, and changes no other
 * state.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsPanel.PhysicsDialog
import kotlin.jvm.functions.Function0

class PhysicsDialogCloseAction(
    private val dialog: PhysicsDialog
) : Function0<Unit> {
    override fun invoke() {
        dialog.dispose()
    }
}

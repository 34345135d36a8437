package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import kotlin.jvm.functions.Function0

class PhysicsDialogCloseAction(
    private val dialog: PhysicsDialog
) : Function0<Unit> {
    /**
     * Closes without touching any changed flag or model data.
     */
    override fun invoke() {
        dialog.dispose()
    }
}

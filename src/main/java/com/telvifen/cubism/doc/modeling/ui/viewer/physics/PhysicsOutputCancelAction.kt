/*
 * Cancels the output editor by setting the shared changed flag to false, so the caller treats the
 * data as unchanged, then disposes the dialog.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.modeling.ui.viewer.physics.PhysicsPanel.PhysicsDialog
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

class PhysicsOutputCancelAction(
    private val changed: Ref.BooleanRef,
    private val dialog: PhysicsDialog
) : Function0<Unit> {
    override fun invoke() {
        changed.element = false
        dialog.dispose()
    }
}

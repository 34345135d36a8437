/*
 * Per-source callback that clears the locked flag on one source, reversing LockAction.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.doc.model.ACParameterControllableSource

internal object UnlockAction : (ACParameterControllableSource) -> Unit {
    override fun invoke(parameter: ACParameterControllableSource) {
        parameter.setLocked(false)
    }
}

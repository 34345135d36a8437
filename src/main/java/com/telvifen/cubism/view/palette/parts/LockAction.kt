/*
 * Per-source callback that locks one source; UnlockAction reverses it.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.doc.model.ACParameterControllableSource

internal object LockAction : (ACParameterControllableSource) -> Unit {
    override fun invoke(parameter: ACParameterControllableSource) {
        parameter.setLocked(true)
    }
}

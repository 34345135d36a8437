/*
 * Function object that hides a parameter-controllable source by setting its visibility flag to
 * false.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.doc.model.ACParameterControllableSource

object HideSourceAction : (ACParameterControllableSource) -> Unit {
    override fun invoke(p1: ACParameterControllableSource) {
        p1.isVisible = false
    }
}

package com.telvifen.cubism.view.palette.parts

import com.telvifen.cubism.doc.model.ACParameterControllableSource

internal object ShowAction : (ACParameterControllableSource) -> Unit {
    override fun invoke(parameter: ACParameterControllableSource) {
        // Makes one part visible; the counterpart of IsHiddenPredicate.
        parameter.setVisible(true)
    }
}

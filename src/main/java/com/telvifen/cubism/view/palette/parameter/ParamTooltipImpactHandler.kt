package com.telvifen.cubism.view.palette.parameter

import com.telvifen.cubism.doc.model.CLabelColorImpactType

/**
 * A callback for label colour impact choices that takes the value and does nothing with it.
 */
object ParamTooltipImpactHandler : Function1<CLabelColorImpactType, Unit> {
    override fun invoke(p1: CLabelColorImpactType) {
        // empty
    }
}

package com.telvifen.cubism.doc.animation.movie.effect

import com.telvifen.cubism.doc.model.id.CAttrId

/** An effect that changes the values of model parameters as the animation plays (eye blink, lip sync). */
interface ICMvEffect_Calculation {
    /**
     * The value of the parameter attribute [id] after the effect, at [time] seconds: [curValue] is
     * its value before, [min]..[max] its range and [baseValue] its default. Parameters the effect
     * does not drive give [curValue] back.
     */
    fun calcDoubleValue(
        id: CAttrId,
        curValue: Double,
        min: Double,
        max: Double,
        baseValue: Double,
        time: Double,
        mulFlag: Boolean,
        mul: Double
    ): Double
}

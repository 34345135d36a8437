/*
 * Turns a progress value, normally 0 to 1, into an eased value using families of curves and one
 * dispatcher, ease, that picks a curve by its Easing constant. Each family defines an In curve,
 * and its Out curve mirrors it as 1 - In(1 - p). The InOut and OutIn forms join two curves through
 * the private inOut helper. It runs the first curve on the first half of progress and the second
 * curve on the second half, and squeezes each into half of the output range.
 */
package com.telvifen.cubism.web

import com.telvifen.cubism.web.Easing.*
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object MathUtils {

    //! Easings

    private fun inOut(
        progress: Float,
        first: (Float) -> Float,
        second: (Float) -> Float
    ): Float = if (progress < 0.5f) first(progress * 2) / 2 else 0.5f + second(progress * 2 - 1) / 2

    fun linear(progress: Float): Float = progress

    /**
     * Any progress above 0 jumps straight to 1, so only 0 and negative values give 0.
     */
    fun stepIn(progress: Float): Float = if (progress <= 0) 0f else 1f

    /**
     * Stays at 0 until progress reaches 1, so the jump happens at the end instead of the start.
     */
    fun stepOut(progress: Float): Float = if (progress < 1) 0f else 1f


    fun quadIn(progress: Float): Float = progress * progress
    /**
     * Mirroring keeps both endpoints fixed while flipping the curve; for example quadOut(0.25) = 1
     * - 0.75² = 0.4375.
     */
    fun quadOut(progress: Float): Float = 1 - quadIn(1 - progress)
    /**
     * Traced through inOut: quadInOut(0.25) = quadIn(0.5) / 2 = 0.125, and quadInOut(0.75) = 0.5 +
     * quadOut(0.5) / 2 = 0.875.
     */
    fun quadInOut(progress: Float): Float = inOut(progress, ::quadIn, ::quadOut)
    fun quadOutIn(progress: Float): Float = inOut(progress, ::quadOut, ::quadIn)


    fun cubicIn(progress: Float): Float = progress * progress * progress
    fun cubicOut(progress: Float): Float = 1 - cubicIn(1 - progress)
    fun cubicInOut(progress: Float): Float = inOut(progress, ::cubicIn, ::cubicOut)
    fun cubicOutIn(progress: Float): Float = inOut(progress, ::cubicOut, ::cubicIn)


    /**
     * Uses a quarter of the cosine wave: at p = 1 the cosine of π/2 is 0, so the result is 1.
     */
    fun sinIn(progress: Float): Float = 1 - cos(progress * PI / 2).toFloat()
    fun sinOut(progress: Float): Float = 1 - sinIn(1 - progress)
    fun sinInOut(progress: Float): Float = inOut(progress, ::sinIn, ::sinOut)
    fun sinOutIn(progress: Float): Float = inOut(progress, ::sinOut, ::sinIn)


    /**
     * The formula alone gives 2^-10, about 0.001, at 0, so 0 is matched exactly to start at 0.
     * Values just above 0 still return about 0.001.
     */
    fun expIn(progress: Float): Float = when (progress) {
        0f   -> 0f
        else -> 2.0.pow(10.0 * (progress - 1.0)).toFloat()
    }

    fun expOut(progress: Float): Float = 1 - expIn(1 - progress)
    fun expInOut(progress: Float): Float = inOut(progress, ::expIn, ::expOut)
    fun expOutIn(progress: Float): Float = inOut(progress, ::expOut, ::expIn)


    /**
     * Traces a quarter circle. Progress outside -1..1 puts a negative number under sqrt, which
     * gives NaN.
     */
    fun circleIn(progress: Float): Float = 1 - sqrt(1.0 - progress * progress).toFloat()
    fun circleOut(progress: Float): Float = 1 - circleIn(1 - progress)
    fun circleInOut(progress: Float): Float = inOut(progress, ::circleIn, ::circleOut)
    fun circleOutIn(progress: Float): Float = inOut(progress, ::circleOut, ::circleIn)


    /**
     * A sine wave damped by the same 2^(10(p-1)) factor as expIn. It swings around 0 with growing
     * size and ends at sin(13π/2) = 1 when p = 1.
     */
    fun elasticIn(progress: Float): Float = (sin(13 * PI / 2 * progress) * 2.0.pow(10.0 * (progress - 1.0))).toFloat()
    fun elasticOut(progress: Float): Float = 1 - elasticIn(1 - progress)
    fun elasticInOut(progress: Float): Float = inOut(progress, ::elasticIn, ::elasticOut)
    fun elasticOutIn(progress: Float): Float = inOut(progress, ::elasticOut, ::elasticIn)


    fun backIn(progress: Float): Float {
        // The constant sets the overshoot. backIn stays below 0 while p < s/(s+1), about 0.63, and
        // is lowest near p = 0.42 at about -0.1, before it rises to 1.
        val s = 1.70158f
        return progress * progress * ((s + 1) * progress - s)
    }

    fun backOut(progress: Float): Float = 1 - backIn(1 - progress)
    fun backInOut(progress: Float): Float = inOut(progress, ::backIn, ::backOut)
    fun backOutIn(progress: Float): Float = inOut(progress, ::backOut, ::backIn)


    fun bounceIn(progress: Float): Float = 1 - bounceOut(1 - progress)
    fun bounceOut(progress: Float): Float {
        val division = 1f / 2.75f
        // The multiplier works out to 2.75², which is 7.5625, so the first arc reaches exactly 1
        // at p = division, about 0.364.
        val multiplication = 1f / division / division
        return when {
            progress < division           -> multiplication * progress * progress
            // Each later arc is a parabola centred inside its interval, with its low point at
            // 0.75, 0.9375 or 0.984375, giving smaller and smaller bounces. For example p = 0.5
            // gives 7.5625 · (-0.0455)² + 0.75 ≈ 0.766.
            progress < division * 2       -> multiplication * (progress - 1.5f * division) * (progress - 1.5f * division) + .75f
            progress < division * 2.5f    -> multiplication * (progress - 2.25f * division) * (progress - 2.25f * division) + .9375f
            else                          -> multiplication * (progress - 2.625f * division) * (progress - 2.625f * division) + .984375f
        }
    }

    fun bounceInOut(progress: Float): Float = inOut(progress, ::bounceIn, ::bounceOut)
    fun bounceOutIn(progress: Float): Float = inOut(progress, ::bounceOut, ::bounceIn)

    /**
     * The when covers every Easing constant and has no else branch, so a new constant will not
     * compile until it is mapped here.
     */
    fun ease(progress: Float, easing: Easing): Float = when (easing) {
        LINEAR       -> linear(progress)
        STEP_IN      -> stepIn(progress)
        STEP_OUT     -> stepOut(progress)
        QUAD_IN      -> quadIn(progress)
        QUAD_OUT     -> quadOut(progress)
        QUAD_INOUT   -> quadInOut(progress)
        QUAD_OUTIN   -> quadOutIn(progress)
        CUBIC_IN     -> cubicIn(progress)
        CUBIC_OUT    -> cubicOut(progress)
        CUBIC_INOUT  -> cubicInOut(progress)
        CUBIC_OUTIN  -> cubicOutIn(progress)
        SIN_IN       -> sinIn(progress)
        SIN_OUT      -> sinOut(progress)
        SIN_INOUT    -> sinInOut(progress)
        SIN_OUTIN    -> sinOutIn(progress)
        EXP_IN       -> expIn(progress)
        EXP_OUT      -> expOut(progress)
        EXP_INOUT    -> expInOut(progress)
        EXP_OUTIN    -> expOutIn(progress)
        CIRCLE_IN    -> circleIn(progress)
        CIRCLE_OUT   -> circleOut(progress)
        CIRCLE_INOUT -> circleInOut(progress)
        CIRCLE_OUTIN -> circleOutIn(progress)
        ELASTIC_IN   -> elasticIn(progress)
        ELASTIC_OUT  -> elasticOut(progress)
        ELASTIC_INOUT-> elasticInOut(progress)
        ELASTIC_OUTIN-> elasticOutIn(progress)
        BACK_IN      -> backIn(progress)
        BACK_OUT     -> backOut(progress)
        BACK_INOUT   -> backInOut(progress)
        BACK_OUTIN   -> backOutIn(progress)
        BOUNCE_IN    -> bounceIn(progress)
        BOUNCE_OUT   -> bounceOut(progress)
        BOUNCE_INOUT -> bounceInOut(progress)
        BOUNCE_OUTIN -> bounceOutIn(progress)
    }

    /** The fractional part of [value], in 0 until 1 (1.25 gives 0.25, -0.25 gives 0.75). */
    fun fractional(value: Float): Float = value - kotlin.math.floor(value)
}

package com.telvifen.cubism.appCtrlImpl.ui.motionSync.analysis

import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Converts baked motion curves from one frame rate to another. A curve set is indexed by frame;
 * each frame holds the values of every parameter.
 */
object CurveResampler {
    /**
     * The frames of [curves] (at [fromFps]) at [toFps]: each new frame takes the values at its time,
     * interpolated linearly between the two frames around it.
     */
    @JvmStatic
    fun resample(curves: Array<FloatArray>, toFps: Number, fromFps: Number): Array<FloatArray> {
        val to = toFps.toDouble()
        val from = fromFps.toDouble()
        // Empty curves, a non-positive rate or equal rates return the same array unchanged.
        if (curves.isEmpty() || to <= 0.0 || from <= 0.0 || to == from) return curves
        // 30 frames at 30 fps become 60 frames at 60 fps. There is always at least one frame.
        val count = (curves.size * to / from).roundToInt().coerceAtLeast(1)
        return Array(count) { frame ->
            val t = frame * from / to
            val i = floor(t).toInt().coerceIn(0, curves.size - 1)
            // The last frame pairs with itself, so times past it hold its values.
            val j = (i + 1).coerceAtMost(curves.size - 1)
            // Example, from 30 to 60 fps: frame 3 gives t 1.5, i 1, j 2 and w 0.5.
            val w = (t - i).toFloat().coerceIn(0f, 1f)
            val a = curves[i]
            val b = curves[j]
            // Where frame b is shorter, the missing values take a's value and stay constant.
            FloatArray(a.size) { k -> a[k] + (b.getOrElse(k) { a[k] } - a[k]) * w }
        }
    }
}

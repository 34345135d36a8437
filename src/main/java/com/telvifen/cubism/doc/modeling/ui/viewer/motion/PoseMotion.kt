package com.telvifen.cubism.doc.modeling.ui.viewer.motion

import com.telvifen.cubism.doc.gameData.motions.data.MotionData
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerData

/**
 * A built-in pose of the viewer: it plays, looped, the viewer motion whose file name contains
 * [keyword] (the motions shipped with the viewer). Without such a motion the parameters are left
 * as they are.
 */
abstract class PoseMotion(private val keyword: String) : ViewerMotion() {

    /** When the pose started, in seconds of the viewer's clock. */
    private var startTime: Float? = null

    /**
     * Rewinding to index 0 starts the pose again at the next step.
     */
    override fun setIndex(index: Int) {
        super.setIndex(index)
        // Rewinding starts the pose again at the next step.
        if (index == 0) startTime = null
    }

    override fun apply(viewerData: ViewerData, parameters: CParameterSet) {
        // Without the motion or the viewer's time, the parameters are left as they are.
        val motion = viewerData.findMotion(keyword) ?: return
        val now = viewerData.getTime() ?: return
        // The first apply after a rewind fixes the start.
        val start = startTime ?: now.also { startTime = it }
        val length = motion.duration
        // Loops: 7.5 s after the start of a 3 s motion gives 1.5 s. A length of 0 or less always
        // plays time 0.
        val t = if (length > 0f) (now - start) % length else 0f
        for (curve in motion.curves) {
            if (curve.target != "Parameter") continue
            val value = valueAt(curve.segments, t) ?: continue
            // Values overwrite the parameter without blending. Ids absent from the set are
            // skipped.
            parameters.setValue(parameters[curve.id]?.id ?: continue, value)
        }
    }

    companion object {
        private const val LINEAR = 0
        private const val BEZIER = 1
        private const val STEPPED = 2
        private const val INVERSE_STEPPED = 3

        /**
         * The value at [t] of a curve given as motion segments: the first point (time, value), then
         * per segment its kind and its points (one point, or three for a Bezier segment).
         */
        fun valueAt(segments: FloatArray, t: Float): Float? {
            // Without a first point the caller leaves the parameter alone.
            if (segments.size < 2) return null
            var time = segments[0]
            var value = segments[1]
            if (t <= time) return value
            var i = 2
            while (i < segments.size) {
                when (segments[i].toInt()) {
                    BEZIER -> {
                        // A segment cut short by the end of the array holds the last value.
                        if (i + 6 >= segments.size) return value
                        val t3 = segments[i + 5]
                        val v3 = segments[i + 6]
                        if (t <= t3) {
                            // Clamped so a time outside the segment stays on its end points.
                            val r = ((t - time) / (t3 - time)).coerceIn(0f, 1f)
                            val u = 1f - r
                            return u * u * u * value + 3f * u * u * r * segments[i + 2] + 3f * u * r * r * segments[i + 4] + r * r * r * v3
                        }
                        time = t3
                        value = v3
                        i += 7
                    }
                    else -> {
                        if (i + 2 >= segments.size) return value
                        val kind = segments[i].toInt()
                        val t1 = segments[i + 1]
                        val v1 = segments[i + 2]
                        if (t <= t1) {
                            return when (kind) {
                                LINEAR -> value + (v1 - value) * ((t - time) / (t1 - time)).coerceIn(0f, 1f)
                                // Holds the start value until t reaches t1, and exactly at t1
                                // gives v1.
                                STEPPED -> if (t < t1) value else v1
                                INVERSE_STEPPED -> v1
                                else -> value
                            }
                        }
                        time = t1
                        value = v1
                        i += 3
                    }
                }
            }
            // Past the last point, the last value holds.
            return value
        }
    }
}

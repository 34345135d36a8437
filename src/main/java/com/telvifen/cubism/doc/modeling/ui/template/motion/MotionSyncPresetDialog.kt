/*
 * Holds one motion read from a motion3.json file: its name, its duration in milliseconds, its loop
 * flag and its parameter curves. fromFile parses the file with JSONIC and keeps only curves that
 * target a parameter and have a first point. updateParam is called again and again for one queue
 * entry. The first call stamps the entry's start and end time; each call works out a fade weight
 * and blends every curve's value at the current time into the template parameter of the same id.
 * Curve.valueAt walks the flat segment array to the segment holding the time.
 */
package com.telvifen.cubism.doc.modeling.ui.template.motion

import com.telvifen.cubism.doc.modeling.ui.template.ModelTemplate
import jp.telvifen.n.UtSystem
import net.arnx.jsonic.JSON
import java.io.File

/**
 * テンプレート確認用のモーション: the parameter curves of a motion3.json file, played on a template
 * model through [MotionQueueManager], faded in when it starts and out when the queue moves on.
 */
class MotionSyncPresetDialog private constructor(
    val name: String,
    private val durationMs: Long,
    private val loop: Boolean,
    private val curves: List<Curve>
) {
    /**
     * In milliseconds; fromFile replaces it with FadeInTime, read in seconds, when the file has
     * one.
     */
    var fadeInDuration: Long = 500L

    /** The time a running motion takes to fade out once the next one starts. */
    var fadeOutDuration: Long = 500L

    /** Applies the motion at the current time to [template]'s parameters and updates [entry]'s state. */
    fun updateParam(template: ModelTemplate, entry: MotionQueueManager.MotionEntry) {
        val now = UtSystem.currentTimeMillis()
        // A negative startTime marks an entry that has not run yet.
        if (entry.startTime < 0) {
            entry.startTime = now
            // A looping entry gets endTime -1, which the end check below never matches, so only a
            // fade-out finishes it.
            entry.endTime = if (loop) -1 else now + durationMs
        }
        val elapsed = now - entry.startTime
        // Rises linearly from 0: 250 ms into a 500 ms fade-in gives 0.5.
        var weight = if (fadeInDuration <= 0) 1f else minOf(1f, elapsed.toFloat() / fadeInDuration)
        if (entry.fadeOutStartTime >= 0) {
            val out = now - entry.fadeOutStartTime
            // Once the fade-out has run its full time, the entry finishes and the parameters are
            // left unchanged for this call.
            if (out >= fadeOutDuration) {
                entry.isFinished = true
                return
            }
            // Falls linearly: 125 ms into a 500 ms fade-out multiplies the weight by 0.75.
            if (out > 0) weight *= 1f - out.toFloat() / fadeOutDuration
        }
        // The parameters are still written this call. A non-looping motion with duration 0
        // finishes on its first update.
        if (entry.endTime in 0..now) {
            entry.isFinished = true
        }
        // Looping wraps the time and a non-looping motion holds its last time; both are in
        // seconds, as the curves are. A 2000 ms loop at 4500 ms elapsed gives 0.5.
        val time = (if (loop && durationMs > 0) elapsed % durationMs else minOf(elapsed, durationMs)) / 1000f
        val parameters = template.parameterSet
        for (curve in curves) {
            // Curves for parameters the template lacks are skipped.
            val parameter = parameters[curve.id] ?: continue
            val value = curve.valueAt(time)
            // Moves the parameter toward the curve value by the weight: weight 1 sets it, and 0.5
            // moves it halfway.
            parameter.value = parameter.value + (value - parameter.value) * weight
        }
    }

    /** Segments as motion3.json keeps them: the first point, then per segment its type and points. */
    private class Curve(val id: String, private val segments: FloatArray) {
        fun valueAt(t: Float): Float {
            var x0 = segments[0]
            var y0 = segments[1]
            // Before the first point, the first value holds.
            if (t <= x0) return y0
            var i = 2
            while (i < segments.size) {
                when (segments[i].toInt()) {
                    BEZIER -> {
                        // A bezier segment takes 7 entries: type, two control points, end point;
                        // only the control points' y values are used.
                        val x1 = segments[i + 5]
                        val y1 = segments[i + 6]
                        if (t <= x1) {
                            val u = (t - x0) / (x1 - x0)
                            val a = 1 - u
                            // Cubic bezier on y, with u taken linearly from the time between the
                            // segment's end x values.
                            return a * a * a * y0 + 3 * a * a * u * segments[i + 2] + 3 * a * u * u * segments[i + 4] + u * u * u * y1
                        }
                        x0 = x1; y0 = y1; i += 7
                    }
                    else -> {
                        // A non-bezier segment takes 3 entries: type, x, y. Any type other than
                        // stepped or inverse stepped is interpolated linearly, e.g. 0..1 s from 0
                        // to 10 at t 0.25 gives 2.5.
                        val type = segments[i].toInt()
                        val x1 = segments[i + 1]
                        val y1 = segments[i + 2]
                        if (t <= x1) {
                            return when (type) {
                                STEPPED -> y0
                                INVERSE_STEPPED -> y1
                                else -> y0 + (y1 - y0) * (t - x0) / (x1 - x0)
                            }
                        }
                        x0 = x1; y0 = y1; i += 3
                    }
                }
            }
            // Past the last point, the last value holds.
            return y0
        }
    }

    companion object {
        private const val BEZIER = 1
        private const val STEPPED = 2
        private const val INVERSE_STEPPED = 3

        /** Reads the parameter curves of the motion3.json [file]. */
        fun fromFile(file: File): MotionSyncPresetDialog {
            val root = JSON.decode<Map<String, Any?>>(file.readText(Charsets.UTF_8))
            val meta = root["Meta"] as? Map<*, *> ?: emptyMap<String, Any?>()
            // Duration is read in seconds and kept in milliseconds; a missing value counts as 0.
            val duration = ((meta["Duration"] as? Number)?.toDouble() ?: 0.0) * 1000
            val loop = meta["Loop"] as? Boolean ?: false
            val curves = (root["Curves"] as? List<*>).orEmpty().mapNotNull { c ->
                val curve = c as? Map<*, *> ?: return@mapNotNull null
                if (curve["Target"] != "Parameter") return@mapNotNull null
                val id = curve["Id"] as? String ?: return@mapNotNull null
                // A segment entry that is not a number throws ClassCastException and fails the
                // whole read.
                val segments = (curve["Segments"] as? List<*>).orEmpty().map { (it as Number).toFloat() }.toFloatArray()
                // Fewer than two numbers is skipped, because valueAt always reads a first x and y.
                if (segments.size < 2) null else Curve(id, segments)
            }
            // The motion is named after the file, with the .motion3.json suffix removed.
            val motion = MotionSyncPresetDialog(file.name.removeSuffix(".motion3.json"), duration.toLong(), loop, curves)
            (meta["FadeInTime"] as? Number)?.let { motion.fadeInDuration = (it.toDouble() * 1000).toLong() }
            (meta["FadeOutTime"] as? Number)?.let { motion.fadeOutDuration = (it.toDouble() * 1000).toLong() }
            return motion
        }
    }
}

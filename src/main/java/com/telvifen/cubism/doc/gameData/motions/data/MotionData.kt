package com.telvifen.cubism.doc.gameData.motions.data

import net.arnx.jsonic.JSON
import net.arnx.jsonic.JSONException
import java.io.IOException
import java.io.InputStream

/**
 * A motion read from a motion file (JSON): its length, rate and loop flag (`Meta`) and its curves
 * (`Curves`), each a target kind, an id and its flat list of segment values.
 */
class MotionData(
    val duration: Float,
    val fps: Float,
    val isLoop: Boolean,
    val curves: List<Curve>
) {
    /** One curve: what it moves ([target], for example a parameter), the [id] of that, and its segments. */
    class Curve(val target: String, val id: String, val segments: FloatArray)

    companion object {

        /**
         * Reads a motion file from [input] and closes it.
         *
         * @throws IOException when the stream cannot be read or does not hold a motion
         */
        @Throws(IOException::class)
        fun load(input: InputStream): MotionData {
            // input.use closes the stream even when decoding throws.
            val root = try {
                input.use { JSON.decode<Any?>(it) }
            } catch (e: JSONException) {
                // A JSON error turns into an IOException, so callers handle one error type. A top
                // level that is not an object fails the same way.
                throw IOException("not a motion file: ${e.message}", e)
            } as? Map<*, *> ?: throw IOException("not a motion file")

            // A missing Meta gives a duration of 0, fps of 0 and no loop, not an error.
            val meta = root["Meta"] as? Map<*, *> ?: emptyMap<Any, Any>()
            // Curve entries that are not objects are dropped. A missing Target or Id becomes an
            // empty string. A segment value that is not a number becomes 0, so later values keep
            // their positions.
            val curves = (root["Curves"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { curve ->
                Curve(
                    curve["Target"]?.toString() ?: "",
                    curve["Id"]?.toString() ?: "",
                    (curve["Segments"] as? List<*>).orEmpty().map { (it as? Number)?.toFloat() ?: 0f }.toFloatArray()
                )
            }
            return MotionData(
                (meta["Duration"] as? Number)?.toFloat() ?: 0f,
                (meta["Fps"] as? Number)?.toFloat() ?: 0f,
                meta["Loop"] as? Boolean ?: false,
                curves
            )
        }
    }
}

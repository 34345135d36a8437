package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.editor.converter

import kotlin.math.floor
import kotlin.math.roundToInt
import unnamed.PercentConverter

/**
 * Stateless; every editor that shows a value as a percentage shares these two conversions, so a
 * change here moves all of them at once.
 */
object DisplayConverter {
    /**
     * Converts a percentage value to a raw float value.
     *
     * @param f Percentage; truncated to an integer before conversion
     *
     * @return Raw float used internally
     */
    fun toRawValue(f: Float): Float = PercentConverter.percentToFloat(f.toInt())

    /**
     * Converts a raw float value to its percentage representation for display.
     * Negative results are floored, all others are rounded.
     *
     * @param f Raw value
     *
     * @return Percentage
     */
    fun toPercent(f: Float): Float {
        var scale = 100.0f
        var scaled = f * scale
        // Negative values are floored and the rest rounded, so -0.125 gives -13 and 0.125 gives
        // 13.
        val number = if (scaled < 0.0f) {
            floor(scaled)
        } else {
            scaled.roundToInt().toFloat()
        }
        return number.toFloat()
    }
}

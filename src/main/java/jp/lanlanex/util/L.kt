package jp.lanlanex.util

import java.awt.geom.Point2D

/**
 * Short labels of values for debug output.
 */
object L {
    /**
     * This same object, for code that reaches the formatter through an instance.
     */
    val instance get() = this

    /** A point as "(x, y)" with 3 decimals, other numbers with 3 decimals, anything else as its text. */
    @JvmStatic
    fun format(value: Any?): String = when (value) {
        is Point2D -> String.format("(%.3f, %.3f)", value.x, value.y)
        is Float, is Double -> String.format("%.3f", (value as Number).toDouble())
        else -> value.toString()
    }
}

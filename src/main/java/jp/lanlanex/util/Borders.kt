package jp.lanlanex.util

import java.awt.Color
import javax.swing.BorderFactory
import javax.swing.border.Border

/**
 * Border factories: empty space given as vertical and horizontal widths, lines and compounds.
 */
object Borders {
    val instance get() = this

    /** Empty space of [vertical] pixels above and below and [horizontal] pixels at the sides. */
    @JvmStatic
    fun empty(vertical: Int, horizontal: Int): Border =
        BorderFactory.createEmptyBorder(vertical, horizontal, vertical, horizontal)

    @JvmStatic
    fun emptyBorder(vertical: Int, horizontal: Int): Border = empty(vertical, horizontal)

    @JvmStatic
    fun margin(vertical: Int, horizontal: Int): Border = empty(vertical, horizontal)

    @JvmStatic
    fun padding(vertical: Int, horizontal: Int): Border = empty(vertical, horizontal)

    @JvmStatic
    fun line(color: Color, thickness: Int): Border = BorderFactory.createLineBorder(color, thickness)

    /** [outer] outside, then [middle], then [inner]. */
    @JvmStatic
    fun compound(outer: Border, middle: Border, inner: Border): Border =
        BorderFactory.createCompoundBorder(outer, BorderFactory.createCompoundBorder(middle, inner))
}

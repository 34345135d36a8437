package jp.lanlanex.util

/**
 * Range helpers for plain numbers.
 */
object RangeUtil {
    /**
     * clamp tests min first, so with min above max every value gives min or max.
     */
    val instance get() = this

    /** [value] held within [min]..[max]. */
    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value
}

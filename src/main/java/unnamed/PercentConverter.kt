/*
 * Converts between fractions and whole percentages.
 */
package unnamed

object PercentConverter {
    /**
     * Adding 0.5 before truncation rounds, so 0.125 becomes 13.
     */
    fun floatToPercent(value: Float): Int = (value * 100 + 0.5f).toInt()
    fun percentToFloat(percent: Int): Float = percent * 0.01f
}

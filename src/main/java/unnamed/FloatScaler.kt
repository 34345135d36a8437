package unnamed

object FloatScaler {
    /**
     * Doubles the input, for example 3.5 becomes 7.0.
     */
    fun doubleValue(input: Float) = input * 2f
    /**
     * Halves the input, for example 3.0 becomes 1.5.
     */
    fun halveValue(input: Float) = input / 2f

    /** The value scaled by the user interface scale factor (1 on a standard display). */
    fun scale(input: Float) = com.formdev.flatlaf.util.UIScale.scale(input)
}

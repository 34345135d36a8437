package jp.lanlanex.lang.parse

/**
 * Parses arrays written as text in layout attributes.
 */
object ArrayParser {
    /**
     * Gives Java callers getInstance(). A word that is not a number makes parseDoubleArray throw
     * NumberFormatException.
     */
    val instance get() = this

    /**
     * The numbers of [text], separated by commas and/or white space, optionally in brackets:
     * "1, 2.5 3" and "[1,2.5,3]" both give [1.0, 2.5, 3.0]. An empty text gives an empty array.
     */
    @JvmStatic
    fun parseDoubleArray(text: String): DoubleArray =
        text.trim().removePrefix("[").removeSuffix("]").split(',', ' ', '\t', '\n')
            .filter { it.isNotBlank() }.map { it.trim().toDouble() }.toDoubleArray()
}

/*
 * Splits a string into the part before its trailing ASCII digits and those digits.
 */
package com.telvifen.util.text

object IdSuffixParser {
    val instance get() = this
    fun splitNumberSuffix(value: String): Pair<String, String> {
        val suffixStart = trailingDigitStart(value)
        val head = value.substring(0, suffixStart + 1)
        val tail = value.substring(suffixStart + 1, value.length)
        return head to tail
    }

    /**
     * Gives the index of the last non-digit, or -1 if every character is a digit. "abc12" gives 2
     * and the pair ("abc", "12"); "123" gives ("", "123").
     */
    private fun trailingDigitStart(value: String): Int {
        var i = value.length - 1
        while (i >= 0 && value[i] in '0'..'9') {
            if (i == 0) {
                i--
                break
            }
            i--
        }
        return i
    }
}

package com.telvifen.cubism.view.palette.parameter

/**
 * 数値入力の整形.
 */
object NumberTextUtils {
    /**
     * The text of a number typed in a field made plain: full-width digits, signs and points become
     * ASCII, spaces are dropped, and a number the text parses to is written without a needless
     * fraction ("1.50" becomes "1.5", "2.0" becomes "2"). Text that is not a number is returned so.
     */
    fun normalizeNumber(text: String): String {
        val ascii = buildString {
            for (c in text.trim()) {
                // '０'..'９' are consecutive characters, so the offset from '０' gives the digit.
                when (c) {
                    in '０'..'９' -> append('0' + (c - '０'))
                    '．', '。' -> append('.')
                    '－', 'ー', '−' -> append('-')
                    '＋' -> append('+')
                    ' ', '　' -> {}
                    else -> append(c)
                }
            }
        }
        // Text that doesn't parse, like "1.2.3" or "abc", comes back with only the character
        // changes.
        val value = ascii.toBigDecimalOrNull() ?: return ascii
        // toPlainString avoids exponents: "100" stays "100" rather than "1E+2", and "1e3" becomes
        // "1000".
        val plain = value.stripTrailingZeros().toPlainString()
        return if (plain == "-0") "0" else plain
    }
}

/*
 * Adds one to a string of ASCII decimal digits. Leading zeros are kept, and the string grows by
 * one digit only when every digit carries.
 */
package com.telvifen.util.text

object DecimalIncrementer {
    fun increment(input: String): String {
        requireDecimal(input)

        var carry = true
        var chars = input.toCharArray()
        // Walks from the last digit: a 9 becomes 0 and the carry continues, any other digit is
        // raised by one and the carry stops. Example: "0199" gives "0200".
        for (i in chars.size - 1 downTo 0) {
            if (carry) {
                if (chars[i] == '9') {
                    chars[i] = '0'
                } else {
                    chars[i]++
                    carry = false
                }
            }

            // The carry survived the first digit, so a '1' is prepended: "99" gives "100". Empty
            // input passes the check and returns "".
            if (carry && i == 0) {
                val newChars = CharArray(chars.size + 1)
                for (j in 0 until newChars.size) {
                    newChars[j] = if (j == 0) '1' else chars[j - 1]
                }
                chars = newChars
            }
        }

        return String(chars)
    }

    fun requireDecimal(value: String) {
        if (!value.all { it in '0'..'9' }) {
            throw IllegalArgumentException("Given Argument $value is not String of decimal digit")
        }
    }
}

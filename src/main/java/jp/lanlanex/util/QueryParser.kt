package jp.lanlanex.util

import java.net.URLDecoder

/**
 * Reads the "key=value" pairs of a server reply: pairs are separated by '&' or line breaks.
 */
object QueryParser {
    val instance get() = this

    /** The pairs of [text], in order; with [decode] keys and values are URL-decoded (UTF-8). */
    fun parse(text: String, decode: Boolean): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        // A CRLF line break leaves an empty piece between '\r' and '\n', which the blank check
        // skips. Example: "?a=1&b" gives a = "1" and b = "".
        for (pair in text.trim().removePrefix("?").split('&', '\n', '\r')) {
            if (pair.isBlank()) continue
            val eq = pair.indexOf('=')
            val key = if (eq < 0) pair else pair.substring(0, eq)
            val value = if (eq < 0) "" else pair.substring(eq + 1)
            // Keys are trimmed but values are not. A key given twice keeps its first place in the
            // map and takes the last value.
            map[if (decode) URLDecoder.decode(key.trim(), "UTF-8") else key.trim()] =
                if (decode) URLDecoder.decode(value, "UTF-8") else value
        }
        return map
    }

    /** Prints the pairs one per line. */
    fun print(map: Map<String, String>) {
        for ((k, v) in map) println("$k = $v\t\t\t\t\t@@QueryParser")
    }
}

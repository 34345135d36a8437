package jp.lanlanex.util

import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URL
import java.net.URLEncoder

/**
 * Text helpers of the framework: reading text from URLs, query strings, hex and number formats,
 * literal replacement and portable names.
 */
object ColorText {
    val instance get() = this

    /** Characters that file systems do not allow in names. */
    private const val FORBIDDEN_NAME_CHARS = "\\/:*?\"<>|"

    /** Reads the whole resource as UTF-8 text. */
    @JvmStatic
    fun readText(url: URL): String = url.readText(Charsets.UTF_8)

    /** Reads the whole text at [url] in [charset]; a missing file throws FileNotFoundException. */
    @JvmStatic
    @Throws(IOException::class)
    fun fetch(url: URL, charset: String): String = url.openStream().use { String(it.readBytes(), charset(charset)) }

    /**
     * Reads the text of the resource at [url] in [charset]. (Resource readers call it with the
     * resource URL and the encoding of its text.)
     */
    @JvmStatic
    fun resolvePath(url: URL, charset: String): String = fetch(url, charset)

    /** Replaces every [target] in [text] by [replacement] (null counts as empty), without regular expressions. */
    @JvmStatic
    fun replace(text: String, target: String, replacement: String?): String = text.replace(target, replacement ?: "")

    /** The query string "?k1=v1&k2=v2" of the entries, URL-encoded in UTF-8; empty for none. */
    @JvmStatic
    fun encode(params: Map<Any, Any>?): String {
        // Null and empty maps both give "", so the result can always be appended to a URL as it
        // is.
        if (params.isNullOrEmpty()) return ""
        // URLEncoder writes a space as '+', e.g. {q="a b"} gives "?q=a+b".
        return params.entries.joinToString("&", prefix = "?") { (k, v) ->
            URLEncoder.encode(k.toString(), "UTF-8") + "=" + URLEncoder.encode(v.toString(), "UTF-8")
        }
    }

    /** Upper-case hexadecimal, e.g. 255 gives "FF". */
    @JvmStatic
    fun toHex(value: Long): String = java.lang.Long.toHexString(value).uppercase()

    /**
     * A negative value gives its two's-complement form, e.g. -1 gives "FFFFFFFF".
     */
    @JvmStatic
    fun toHex(value: Int): String = Integer.toHexString(value).uppercase()

    /** Two hexadecimal digits of the byte, e.g. -1 gives "FF". */
    @JvmStatic
    fun toHexString(value: Byte): String = String.format("%02X", value.toInt() and 0xFF)

    /** The value with [digits] decimals. */
    @JvmStatic
    fun format(value: Double, digits: Int): String = String.format("%.${digits}f", value)

    /** The value rounded to at most [digits] decimals, without trailing zeros: 1.50000 gives "1.5". */
    @JvmStatic
    fun formatShort(value: Double, digits: Int): String {
        // BigDecimal refuses NaN and infinities, so those come back as Double prints them.
        if (value.isNaN() || value.isInfinite()) return value.toString()
        // BigDecimal(double) keeps the exact binary value, so 2.675 with 2 digits gives "2.67".
        // toPlainString prints 10 as "10", not "1E+1".
        return BigDecimal(value).setScale(digits, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    }

    /**
     * True for a name that is portable as a file or id name: not empty, printable ASCII only,
     * none of \ / : * ? " < > |, and not ending in a space or a dot.
     */
    @JvmStatic
    fun isValidName(name: String): Boolean {
        // Windows trims a trailing space or dot from file names, so such names are refused.
        if (name.isEmpty() || name.endsWith(" ") || name.endsWith(".")) return false
        // ' '..'~' is printable ASCII, which excludes tabs, control characters and non-ASCII
        // letters such as kana.
        return name.all { it in ' '..'~' && it !in FORBIDDEN_NAME_CHARS }
    }
}

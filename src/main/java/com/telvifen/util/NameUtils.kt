/*
 * Works on names through their trailing decimal digits: several helpers walk backwards over
 * '0'..'9' to split a name into a base and a number. The two search helpers then count that number
 * upward, keeping its zero-padded width, until a caller-supplied predicate accepts a candidate.
 * The rest turns identifiers into spaced words, builds tooltip HTML, and reports a track's form
 * animation keys.
 */
package com.telvifen.util

import app.text.Messages
import jp.lanlanex.util.ColorText
import java.util.Random
import java.util.regex.Pattern

/**
 * 名前の処理用ユーティリティ
 */

object NameUtils {
    val instance get() = this
    /**
     * 名前として有効な文字か判定します
     * @param  name 確認する文字列
     * @return 名前として有効なら true
     */
    fun isValidName(name: String): Boolean = ColorText.isValidName(name)

    /** 単語区切り用の文字 */
    private val SEPARATORS = charArrayOf(' ', ',', '\n', '\t', ')', ']', '/', '、', '。')

    /**
     * Java識別子を解釈して単語で構成される文に変換します
     *
     * @param  source 変換前の文字列
     * @return 単語の区切りが入った文字列
     */
    fun toWords(source: String): String {
        if (source.isEmpty()) {
            return source
        }
        var str = source
        if (str.startsWith("_")) {
            // Drops a leading underscore and capitalizes the next character, so "_fooBar" becomes
            // "FooBar" before the scan below.
            str = str[1].uppercaseChar() + str.substring(2)
        }
        val builder = StringBuilder(str.length + str.length)
        var i = 0
        while (i < str.length) {
            val c = str.toCharArray()[i]
            when {
                // Every uppercase letter after the first output character starts a new word, so
                // "fooBar" becomes "Foo Bar" and "URLPath" becomes "U R L Path".
                c.isUpperCase() -> {
                    if (builder.length != 0) {
                        builder.append(' ')
                    }
                    builder.append(c)
                }
                // Only the very first character is forced to uppercase; later lowercase characters
                // are copied as they are.
                builder.isEmpty() -> builder.append(c.uppercaseChar())
                else -> builder.append(c)
            }
            ++i
        }
        return builder.toString()
    }

    /**
     * 連番で never に通過する名前を探します
     *
     * @return 見つかった名前
     */
    fun findUnusedName(source: String, never: (String) -> Boolean): String {
        var index = source.length - 1
        // index ends on the last non-digit, or -1 when the whole name is digits; for "item007" it
        // stops at 3.
        while (index >= 0 && source[index] in '0'..'9') {
            --index
        }
        val name = source.substring(0, index + 1)
        val digits = source.length - 1 - index
        val partial = if (index < source.length - 1) source.substring(index + 1) else null
        // A digit run too long for a Long makes toLong throw NumberFormatException.
        var number = partial?.toLong(10) ?: 0L
        // Padding keeps the original width: "item007" gives format %03d, so the first candidate is
        // "item007" itself, then "item008"; a name without digits starts at "item0".
        val format = if (digits == 0) "%d" else "%0${digits}d"
        while (number < 100000000L) {
            val produced = String.format(format, number)
            val result = name + produced
            if (never(result)) {
                return result
            }
            ++number
        }
        // Once the sequential range is used up, up to 100000001 random numbers, formatted the same
        // way, are tried before giving up.
        val random = Random()
        var m = 0
        while (m <= 100000000) {
            val produced = String.format(format, random.nextLong())
            val result = name + produced
            if (never(result)) {
                return result
            }
            ++m
        }
        throw UnsupportedOperationException("name not found : $source")
    }

    /**
     * 末尾の連番を1つ進めた番号から、never に通過する名前を探します
     *
     * @param source 起点となる名前
     * @param never 通過する条件
     * @return 次の名前
     */
    fun findUnusedNameSkippingFirst(source: String, never: (String) -> Boolean): String {
        var index = source.length - 1
        while (index >= 0 && source[index] in '0'..'9') {
            --index
        }
        val output = source.substring(0, index + 1)
        val digitCount = source.length - 1 - index
        val partial = if (index < source.length - 1) source.substring(index + 1) else null
        // Unlike findUnusedName this never offers the current number: "item" first tries "item2"
        // and "item07" first tries "item08".
        var count = if (partial == null) 2L else partial.toLong(10) + 1L
        val format = if (digitCount == 0) "%d" else "%0${digitCount}d"
        while (count < 100000000L) {
            val suffix = String.format(format, count)
            val result = output + suffix
            if (never(result)) {
                return result
            }
            ++count
        }
        val random = Random()
        var m = 0
        while (m <= 100000000) {
            val suffix = String.format(format, random.nextLong())
            val result = output + suffix
            if (never(result)) {
                return result
            }
            ++m
        }
        throw UnsupportedOperationException("name not found : $source")
    }

    /**
     * 名前末尾の数値の解析
     *
     * @param source 名前文字列
     * @return 解析して得た数値　無かった場合 null
     */
    fun parseTrailingNumber(source: String): Int? {
        var index = source.length - 1
        while (index >= 0 && source[index] in '0'..'9') {
            --index
        }
        val partial = if (index < source.length - 1) source.substring(index + 1) else null
        // Returns null when the name has no trailing digits; a digit run beyond Int range makes
        // toInt throw.
        return partial?.toInt()
    }

    /**
     * 名前後尾の数値を取り除きます
     *
     * @param source 名前文字列
     * @return 末尾の数値を取り除いた文字列
     */
    fun stripTrailingNumber(source: String): String {
        val matcher = Pattern.compile("\\d+$").matcher(source)
        // Only the final digit run is removed: "a1b23" gives "a1b", and an all-digit name gives an
        // empty string.
        return if (matcher.find()) source.substring(0, matcher.start()) else source
    }

    /**
     * 名前を末尾の数値より前の部分と、その数値（無ければ null）に分けます
     */
    fun splitTrailingNumber(source: String): Pair<String, Int?> {
        var index = source.length - 1
        while (index >= 0 && source[index] in '0'..'9') {
            --index
        }
        // True only when at least one trailing digit exists; an all-digit name such as "42" splits
        // into an empty name and 42.
        if (index < source.length - 1) {
            val name = source.substring(0, index + 1)
            val number = source.substring(index + 1).toInt()
            return Pair(name, number)
        }
        return Pair(source, null)
    }

    /**
     * Swing用ツールチップHTML文字列を作成します
     *
     * @param displayName 表示名
     * @param description 説明文
     * @param className 型名
     * @return HTML文字列
     */
    fun buildTooltipHtml(displayName: String? = null, description: String = "",
                         className: String? = null): String {
        // The class name is appended, in parentheses, only next to the bold display name, so it is
        // dropped when displayName is null.
        val classNameText =
                if (className == null || className.isEmpty())
                    ""
                else
                    Messages.identity("    （$className）")
        val builder = StringBuilder()
        builder.append("<html>")
        displayName?.let { name ->
            builder.append("<b>")
            builder.append(name)
            builder.append("</b>")
            builder.append(classNameText)
            builder.append("<br>")
        }
        // Line breaks in the description become <br> so multi-line text keeps its layout in the
        // tooltip.
        builder.append(description.replace("\n", "<br>"))
        builder.append("</html>")
        return builder.toString()
    }

    /**
     * Shows, for checking, the form animation keys of [track] (each object with its keyed frames,
     * local and global) and writes them to the log.
     */
    fun confirmDummy(track: com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source) {
        val text = buildString {
            append(track.name)
            // Local forms are listed before global ones, one line per object with its keyed frame
            // positions joined by commas.
            for (isLocal in listOf(true, false)) {
                for ((guid, attr) in track.formAnimationSet.getFormMap(isLocal)) {
                    append('\n').append(if (isLocal) "local " else "global ").append(guid).append(" : ")
                    append(attr.framePosKeyformList.joinToString { it.framePos.toString() })
                }
            }
        }
        com.telvifen.util.log.AppLogger.instance.info(text)
        UUOption.instance.showInformationOnFrame(text)
    }
}

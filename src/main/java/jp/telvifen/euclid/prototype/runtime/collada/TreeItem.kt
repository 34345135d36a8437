/*
 * Reads COLLADA source data from a JDOM tree: a source is found by its id with any leading '#'
 * removed, and its array text is split on runs of whitespace and turned into floats or ints.
 * Lookups go through XmlQuery with XPath strings built by format.
 */
package jp.telvifen.euclid.prototype.runtime.collada

import org.jdom.Element

/**
 * COLLADA 文書の source 要素とデータ列を読み出す補助
 */
object TreeItem {

    /** 検索式の書式に値を埋め込む */
    fun format(query: String, vararg args: Any?): String = String.format(query, *args)

    /** 検索式をそのまま使える形で返す */
    fun resolve(query: String): String = query

    /** id (先頭の '#' は除く) の source が持つ float_array を読む */
    fun floatArrayById(element: Element, sourceId: String): FloatArray =
        splitValues(arrayOf(element, sourceId, "float_array").value).map { it.toFloat() }.toFloatArray()

    /**
     * id の source が持つ整数列を読む。
     * 名前の列 (Name_array / IDREF_array) の場合は、その並び順の番号を返す。
     */
    fun intArrayById(element: Element, sourceId: String): IntArray {
        val source = XmlQuery.selectSingle(element, format(".//source[@id='%s']", sourceId.removePrefix("#")))
        val intArray = XmlQuery.selectOptional(source, ".//int_array")
        // With an int_array its numbers are returned; otherwise the entries of a Name_array, or
        // failing that an IDREF_array, are only numbered, so three names give 0, 1, 2.
        if (intArray != null) {
            return splitValues(intArray.value).map { it.toInt() }.toIntArray()
        }
        val names = XmlQuery.selectOptional(source, ".//Name_array") ?: XmlQuery.selectSingle(source, ".//IDREF_array")
        return IntArray(splitValues(names.value).size) { it }
    }

    /** 空白区切りの整数を count 個読む */
    fun parseIndices(data: String, count: Int): IntArray {
        val values = splitValues(data)
        // Only the first count tokens are read: extra tokens are ignored, and too few make the
        // list lookup throw.
        return IntArray(count) { values[it].toInt() }
    }

    /** 空白区切りの個数を count 個読む (0..255) */
    fun parseCounts(data: String, count: Int): IntArray {
        val values = splitValues(data)
        return IntArray(count) { values[it].toInt() and 0xff }
    }

    private fun arrayOf(element: Element, sourceId: String, arrayName: String): Element =
        XmlQuery.selectSingle(element, format(".//source[@id='%s']//%s", sourceId.removePrefix("#"), arrayName))

    private fun splitValues(data: String): List<String> = data.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
}

package com.telvifen.type

/**
 * 名前付きの入れ子になれる、順序を保つキーと値の並び（.cx のライブラリ定義などの読み込み結果）。
 *
 * 値に CMap を入れると入れ子のグループになる。
 */
class CMap(var name: String? = null)
{
    /** キーと値の組 */
    class Entry(val key: String?, var value: Any?)

    private val entries = ArrayList<Entry>()

    /** key の値を value にする。key がなければ末尾に加える（null のキーは常に加える） */
    fun put(key: String?, value: Any?)
    {
        /**
         * A null key never matches, so it is always appended. Otherwise the first entry with an
         * equal key is replaced and keeps its position.
         */
        val e = if (key == null) null else entries.firstOrNull { it.key == key }
        if (e != null)
        {
            e.value = value
        }
        else
        {
            entries.add(Entry(key, value))
        }
    }

    /** value を名前なしで末尾に加える（.cx で CMap の中に書かれた要素） */
    fun add(value: Any?) = put(null, value)

    fun values(): List<Any?> = entries.map { it.value }

    /**
     * 自分と入れ子の CMap の全エントリーを、深さ優先・定義順で返す。
     * 入れ子の CMap を値に持つエントリーも、その中身の前に含める。
     */
    fun traverseNotOnlyCMap(): List<Entry>
    {
        val ret = ArrayList<Entry>()
        for (e in entries)
        {
            // The parent entry comes before its children. For example, {a, g:{b}, c} gives a, g,
            // b, c.
            ret.add(e)
            val v = e.value
            if (v is CMap)
            {
                ret.addAll(v.traverseNotOnlyCMap())
            }
        }
        return ret
    }
}

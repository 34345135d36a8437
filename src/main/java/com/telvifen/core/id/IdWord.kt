/*
 * Splits an id string into typed words and holds one such word. splitWords repeatedly strips the
 * leading letter word, digit run or run of other characters, in that priority. It wraps each piece
 * in an IdWord whose setter interns the string and derives its type. Equality uses str only.
 */
package com.telvifen.core.id

import app.text.lang
import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import java.util.Objects

class IdWord : ICopyable {
    /**
     * 単語のタイプ
     */
    enum class WordType {
        Word,
        Number,
        Other
    }

    var str: String = ""
        private set(v) {
            field = v.intern()
            type = when {
                wordRegex.matches(v) -> WordType.Word
                numRegex.matches(v) -> WordType.Number
                otherRegex.matches(v) -> WordType.Other
                else -> throw IllegalArgumentException(lang("COR3-0355"))
            }
        }

    var type: WordType = WordType.Other
        private set

    /**
     * Leaves str empty and type Other without running the pattern check.
     */
    @Deprecated("for Copyable")
    constructor() {}

    constructor(_str: String) {
        str = _str
    }


    override fun equals(other: Any?): Boolean {
        if (!(other is IdWord)) {
            return false
        }
        return str == other.str
    }


    /**
     * type is computed from str, so including it keeps hashCode consistent with equality based on
     * str alone.
     */
    override fun hashCode(): Int {
        return Objects.hash(str, type)
    }

    override fun reinit(copyable: ICopyable, copyParam: CopyParam) {
        val from = copyable as IdWord
        str = from.str
        type = from.type
    }

    override fun deepCopy(copyParam : CopyParam): IdWord = super.deepCopy(copyParam)!! as IdWord

    override fun toString(): String = str

    /** 同じ文字列の別インスタンス */
    fun copy(): IdWord = IdWord(str)


    companion object {

        // One letter of either case followed by lowercase letters, so "maxHTTPCode" splits as max,
        // H, T, T, P, Code.
        private val wordRegex: Regex = Regex("^[a-zA-Z][a-z]*")

        private val numRegex: Regex = Regex("^[0-9]+")

        private val otherRegex: Regex = Regex("^[^0-9a-zA-Z]+")

        fun splitWords(s: String): List<IdWord> {
            var s = s
            val words = ArrayList<IdWord>()
            // A blank remainder ends the loop, so trailing whitespace yields no word and a blank
            // input gives an empty list.
            while (s.isNotBlank()) {
                val wordMatch = wordRegex.find(s)
                if (wordMatch != null) {
                    s = s.replace(wordRegex, "")
                    words.add(IdWord(wordMatch.value))
                    continue
                }
                val nunMatch = numRegex.find(s)
                if (nunMatch != null) {
                    s = s.replace(numRegex, "")
                    words.add(IdWord(nunMatch.value))
                    continue
                }
                val otherMatch = otherRegex.find(s)
                        ?: throw Exception(lang("COR3-0355"))
                s = s.replace(otherRegex, "")
                words.add(IdWord(otherMatch.value))
            }
            return words
        }
    }
}

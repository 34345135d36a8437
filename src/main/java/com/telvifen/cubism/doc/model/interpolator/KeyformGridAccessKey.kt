/*
 * Identifies one grid point as a list of per-axis keys. The with and without methods build new
 * instances instead of editing the list, and equality and hashing ignore key order.
 */
package com.telvifen.cubism.doc.model.interpolator

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CParameterGuid

/**
 * グリッド上の一点: バインディングごとに一つのキー。順序によらず、同じキーの組なら等しい。
 */
@SerializableClass
class KeyformGridAccessKey(keys: List<KeyOnParameter> = emptyList()) : ICopyable {

    @Serialize
    var keys: CArrayList<KeyOnParameter> = CArrayList(keys)
        /**
         * Code outside the class cannot replace the list; inside the class only reinit does.
         */
        private set

    fun parameterKeys(): List<KeyOnParameter> = keys

    /** 各キーのバインディング */
    val bindings: List<KeyformBindingSource>
        get() = keys.map { it.binding }

    /** [parameterGuid] のキー（無ければ null） */
    fun keyOf(parameterGuid: CParameterGuid): KeyOnParameter? = keys.firstOrNull { it.parameterGuid == parameterGuid }

    /** [key] のパラメータのキーを [key] に置き換えた（無ければ加えた）キー */
    fun with(key: KeyOnParameter): KeyformGridAccessKey =
        KeyformGridAccessKey(keys.filter { it.parameterGuid != key.parameterGuid } + key)

    /** [parameterGuid] のキーを除いたキー */
    fun without(parameterGuid: CParameterGuid): KeyformGridAccessKey =
        KeyformGridAccessKey(keys.filter { it.parameterGuid != parameterGuid })

    override fun deepCopy(param: CopyParam): KeyformGridAccessKey {
        val ret = KeyformGridAccessKey()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as? KeyformGridAccessKey ?: throw IllegalStateException("reinit type mismatch : $source")
        // Builds a new list from each key's deepCopy instead of reusing the source list.
        keys = CArrayList(src.keys.map { it.deepCopy(param) })
    }

    /**
     * Two keys are equal when their sizes match and every key here is contained in the other,
     * where containment uses KeyOnParameter's own equality.
     */
    override fun equals(other: Any?): Boolean =
        other is KeyformGridAccessKey && keys.size == other.keys.size && keys.all { other.keys.contains(it) }

    /**
     * Summing element hashes gives the same value for any ordering, which matches equals: [a, b]
     * and [b, a] hash alike.
     */
    override fun hashCode(): Int = keys.sumOf { it.hashCode() }

    override fun toString(): String = keys.joinToString(prefix = "[", postfix = "]")

    /** パラメータごとのキー（[keys]） */
    val parameterKeys: List<KeyOnParameter>
        get() = keys
}

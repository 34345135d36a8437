/*
 * Pairs a parameter definition with the live value that a model instance uses. The value starts at
 * the definition's default and may lie outside the range, and reinit replaces both the definition
 * and the value from another instance.
 */
package com.telvifen.cubism.doc.model.param

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.type.CParameterGuid

/**
 * 実行時のパラメータ: 定義（[source]）と現在の値。値は範囲の外にもなりうる（補間のときに、
 * リピートしないパラメータは範囲に収め、リピートするパラメータは範囲に巻き戻して使う）。
 */
class CParameter(source: CParameterSource) : ICopyable {

    /**
     * The setter is private, so within this class only reinit can point the value at another
     * definition.
     */
    @get:JvmName("source_")
    var source: CParameterSource = source
        private set

    @get:JvmName("value_")
    @set:JvmName("value_")
    var value: Float = source.defaultValue

    fun getSource(): CParameterSource = source

    fun getValue(): Float = value

    fun setValue(v: Float) {
        value = v
    }

    @get:JvmName("guid_")
    val guid: CParameterGuid
        get() = source.guid

    fun getGuid(): CParameterGuid = guid

    @get:JvmName("id_")
    val id: CParameterId
        get() = source.id

    fun getId(): CParameterId = id

    /** 既定値に戻す */
    fun resetValue() {
        value = source.defaultValue
    }

    /** 同じ定義・同じ値の別インスタンス */
    override fun reflectCopy(): CParameter = CParameter(source).also { it.value = value }

    /**
     * A deep copy shares the same definition object and duplicates only the value, because
     * reflectCopy passes the same source.
     */
    override fun deepCopy(param: CopyParam): CParameter = reflectCopy()

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as? CParameter ?: throw IllegalStateException("reinit type mismatch : $source")
        this.source = src.source
        value = src.value
    }

    override fun toString(): String = "${source.id}=$value"
}

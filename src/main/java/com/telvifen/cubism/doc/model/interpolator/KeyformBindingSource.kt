/*
 * Describes one axis of a keyform grid: a parameter GUID plus ascending key values, with range,
 * repeat and snapping tolerances read from the bound parameter. The parameter is looked up each
 * time through gridSource, the grid's owner and that owner's model. Until KeyformGridSource.setup
 * sets gridSource, the range and tolerance properties fall back to key-based or default values,
 * and parameter and parameterId throw.
 */
package com.telvifen.cubism.doc.model.interpolator

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CParameterGuid

/**
 * キーフォームグリッドの一軸: パラメータと、その上に打たれたキー（昇順）。
 *
 * 範囲・リピートはパラメータ（[parameter]）に従う。パラメータはグリッドの持ち主のモデルから引く。
 */
@SerializableClass
class KeyformBindingSource() : ICopyable {

    /**
     * The JVM getter is renamed so that it does not clash with the explicit getParameterGuid()
     * below.
     */
    @Serialize
    @get:JvmName("parameterGuid_")
    var parameterGuid: CParameterGuid = CParameterGuid.createDefault()

    fun getParameterGuid(): CParameterGuid = parameterGuid

    /** キーの値（昇順） */
    @Serialize
    var keys: CArrayList<Float> = CArrayList()

    /** このバインディングを持つグリッド */
    @DontSerialize
    @Transient
    var gridSource: KeyformGridSource? = null

    /**
     * Keys are sorted here, so a caller may pass them in any order: listOf(1f, 0f) is stored as
     * [0, 1].
     */
    constructor(gridSource: KeyformGridSource?, parameterGuid: CParameterGuid, keys: List<Float>) : this() {
        this.gridSource = gridSource
        this.parameterGuid = parameterGuid
        this.keys.addAll(keys.sorted())
    }

    /** バインドしているパラメータ（モデルに無いときは例外） */
    val parameter: CParameterSource
        get() = parameterOrNull ?: throw IllegalStateException("parameter not found : $parameterGuid")

    /**
     * Null if any link from gridSource to the model's parameter set is missing, or if the set
     * lacks this GUID.
     */
    val parameterOrNull: CParameterSource?
        get() = gridSource?._owner?._modelSource?.parameterSourceSet?.get(parameterGuid)

    val parameterId: CParameterId
        get() = parameter.id

    val isRepeat: Boolean
        get() = parameterOrNull?.isRepeat ?: false

    /**
     * Without a parameter the range spans the keys: keys [-1, 0.5] give -1..0.5, and no keys give
     * 0..0.
     */
    val rangeMin: Float
        get() = parameterOrNull?.minValue ?: (keys.firstOrNull() ?: 0f)

    val rangeMax: Float
        get() = parameterOrNull?.maxValue ?: (keys.lastOrNull() ?: 0f)

    val rangeLength: Float
        get() = rangeMax - rangeMin

    /** この値より近いキーは同じキーとみなす */
    val snapEpsilon: Float
        get() = parameterOrNull?.snapEpsilon ?: DEFAULT_EPSILON

    /** キーからこの値以上離れたときに次のキーとの補間を始める */
    val interpolationEpsilon: Float
        get() = snapEpsilon * 0.01f

    /**
     * 一周期分のキーの添字。リピートでは範囲の終端のキーは次の周期の始端と同じなので除く。
     */
    val keyIndicesInRange: List<Int>
        get() {
            if (!isRepeat) return keys.indices.toList()
            val min = rangeMin
            val max = rangeMax
            // The end test is strict and shifted by snapEpsilon. For range 0..360, epsilon 0.001
            // and keys [0, 180, 360], key 360 fails 360 < 359.999, so only indices 0 and 1 remain.
            val inRange = keys.indices.filter { keys[it] >= min - snapEpsilon && keys[it] < max - snapEpsilon }
            return inRange.ifEmpty { keys.indices.toList() }
        }

    /** キーの添字（同じ値とみなすキーが無ければ -1） */
    fun indexOfKey(value: Float): Int = keys.indexOfFirst { Math.abs(it - value) < snapEpsilon }

    override fun deepCopy(param: CopyParam): KeyformBindingSource {
        val ret = KeyformBindingSource()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as? KeyformBindingSource ?: throw IllegalStateException("reinit type mismatch : $source")
        parameterGuid = src.parameterGuid
        keys = CArrayList(src.keys)
        // This copies the reference to the source's grid. KeyformGridSource.reinit then points the
        // copied bindings at the new grid.
        gridSource = src.gridSource
    }

    override fun toString(): String = "KeyformBinding(${parameterOrNull?.name ?: parameterGuid} : $keys)"

    companion object {
        const val DEFAULT_EPSILON = 0.001f
    }
}

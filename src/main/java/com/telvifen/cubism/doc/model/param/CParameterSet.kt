/*
 * Holds the current values of every parameter of one model instance, in the model source's
 * definition order, with guidMap indexing the same instances by GUID. setup rebuilds both
 * collections from the model source and reuses existing CParameter objects. Within this class only
 * add appends, so the list and the map stay in step. Most setters raise the updated flag. Blending
 * works by calling zero and then blend once for each source set, adding each set's values times
 * its weight.
 */
package com.telvifen.cubism.doc.model.param

import com.telvifen.core.CopyParam
import com.telvifen.core.IBlendable
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.type.CArrayList
import com.telvifen.type.CParameterGuid

/**
 * モデルのインスタンスが持つパラメータの値の組。モデルの定義の順に並ぶ。
 */
class CParameterSet() : IBlendable, Iterable<CParameter> {

    @get:JvmName("parameters_")
    val parameters: CArrayList<CParameter> = CArrayList()

    /** GUID からパラメータを引く表 */
    val guidMap: HashMap<CParameterGuid, CParameter> = HashMap()

    /** 値が変わってから、まだ誰も読んでいないとき true */
    var isUpdated: Boolean = false
        private set

    /** [modelSource] のすべてのパラメータを既定値で持つ組 */
    constructor(modelSource: CModelSource) : this() {
        setup(modelSource)
    }

    fun getParameters(): CArrayList<CParameter> = parameters

    /**
     * [modelSource] のパラメータに合わせる: 残っているパラメータの値は保ち、新しいものは既定値で加え、
     * 無くなったものは除く。
     */
    fun setup(modelSource: CModelSource) {
        // The previous GUID map is copied before clearing, so parameters that still exist can be
        // carried over with their values.
        val old = HashMap(guidMap)
        parameters.clear()
        guidMap.clear()
        for (source in modelSource.parameterSourceSet) {
            // 残っているパラメータは同じインスタンスのまま（それを持ったまま値を変えるところがある）
            val p = old[source.guid] ?: CParameter(source)
            // When the definition object behind a kept GUID has been replaced, reinit points the
            // kept instance at the new definition and keeps its value, so a parameter at 0.7 stays
            // at 0.7. A freshly made CParameter already has the same source and skips this step.
            if (p.source !== source) p.reinit(CParameter(source).also { it.value = p.value }, CopyParam.backupParam)
            add(p)
        }
    }

    fun add(parameter: CParameter) {
        parameters.add(parameter)
        guidMap[parameter.guid] = parameter
    }

    operator fun get(guid: CParameterGuid): CParameter? = guidMap[guid]

    /**
     * Lookup by ID is a linear scan, unlike the GUID lookup, which goes through guidMap.
     */
    operator fun get(id: CParameterId): CParameter? = parameters.firstOrNull { it.id == id }

    /** ID の文字列で引く */
    operator fun get(idString: String): CParameter? = parameters.firstOrNull { it.id.idString == idString }

    fun contains(guid: CParameterGuid): Boolean = guidMap.containsKey(guid)

    override fun iterator(): Iterator<CParameter> = parameters.iterator()

    /** [guid] の値を設定する */
    fun setValue(guid: CParameterGuid, value: Float) {
        // An unknown GUID changes no value, but the set is still marked as updated.
        guidMap[guid]?.value = value
        setUpdated()
    }

    /** すべての値を既定値に戻す */
    fun setDefaultValues() {
        parameters.forEach { it.resetValue() }
        setUpdated()
    }

    /** [id] の値を設定する */
    fun setValue(id: CParameterId, value: Float) {
        get(id)?.value = value
        setUpdated()
    }

    /** [other]（パラメータの組）の値を、GUID の同じパラメータに写す */
    fun copyFrom(other: ICopyable) {
        // Throws ClassCastException if other is not a CParameterSet. GUIDs that do not exist here
        // are skipped, and setUpdated is not called.
        for (p in (other as CParameterSet).parameters) {
            guidMap[p.guid]?.value = p.value
        }
    }

    /** [other] の値を、ID の同じパラメータに写す（別のモデルの組からでもよい） */
    fun setValuesById(other: CParameterSet) {
        // If other holds several parameters with one ID, associateBy keeps the last one.
        // Parameters here with no match keep their values.
        val byId = other.parameters.associateBy { it.id }
        for (p in parameters) {
            byId[p.id]?.let { p.value = it.value }
        }
        setUpdated()
    }

    /** すべての値を 0 にする（この後 [blend] で足し込む） */
    override fun zero(): IBlendable {
        parameters.forEach { it.value = 0f }
        return this
    }

    /** [that] の値を [weightOfThat] 倍して、GUID の同じパラメータに足し込む */
    override fun blend(that: IBlendable, weightOfThat: Float) {
        // Adds to the current values. For example, after zero, blending a set where a parameter is
        // 0 with weight 0.25 and a set where it is 1 with weight 0.75 gives 0.75. Parameters
        // absent here are skipped, and the result is not clamped.
        for (p in (that as CParameterSet).parameters) {
            guidMap[p.guid]?.let { it.value += p.value * weightOfThat }
        }
    }

    fun setUpdated() {
        isUpdated = true
    }

    fun copy(): CParameterSet = reflectCopy()

    /** 同じパラメータ・同じ値の別の組 */
    override fun reflectCopy(): CParameterSet {
        // The copy holds new CParameter instances that share the same definitions, and its updated
        // flag starts false.
        val ret = CParameterSet()
        parameters.forEach { ret.add(it.reflectCopy()) }
        return ret
    }

    override fun deepCopy(param: CopyParam): CParameterSet = reflectCopy()

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as? CParameterSet ?: throw IllegalStateException("reinit type mismatch : $source")
        // Contents are replaced with copies, so instances that callers got from this set earlier
        // are no longer part of it.
        parameters.clear()
        guidMap.clear()
        src.parameters.forEach { add(it.reflectCopy()) }
    }

    override fun toString(): String = parameters.joinToString(prefix = "CParameterSet[", postfix = "]")

    companion object {
        /** [model] のパラメータ（いまの値を持つ） */
        fun listParameters(model: CModel): List<CParameter> = model.parameterSet.parameters

        fun allParameters(model: CModel): List<CParameter> = listParameters(model)
    }
}

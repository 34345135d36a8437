/*
 * Keeps, for each EffectParameterType, an ordered list of parameter GUIDs that can be copied in
 * depth and pruned against the owning model. setup stores the model, and update uses it to drop
 * GUIDs that are no longer in its parameterSourceSet; before setup, update does nothing.
 */
package com.telvifen.cubism.doc.model

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CParameterGuid

/**
 * モデルの付帯情報: 特別な働きをするパラメータのグループ（目パチ・リップシンク）。
 */
@SerializableClass
class CModelInfo : ICopyable {

    /** 働きごとのパラメータのグループ */
    @SerializableClass
    class EffectParameterGroups : ICopyable {
        @Serialize
        val groups: HashMap<EffectParameterType, CArrayList<CParameterGuid>> = HashMap()

        /** [type] のパラメータ（並び順。無ければ空で作る） */
        fun getParameterGroup(type: EffectParameterType): CArrayList<CParameterGuid> = groups.getOrPut(type) { CArrayList() }

        override fun deepCopy(param: CopyParam): EffectParameterGroups {
            val ret = EffectParameterGroups()
            ret.reinit(this, param)
            return ret
        }

        override fun reinit(source: ICopyable, param: CopyParam) {
            val src = source as? EffectParameterGroups ?: throw IllegalStateException("reinit type mismatch : $source")
            groups.clear()
            // Groups that exist only in the target are cleared away first, and each source list
            // goes into a new CArrayList, so copy and original can be edited independently.
            src.groups.forEach { (k, v) -> groups[k] = CArrayList(v) }
        }
    }

    @Serialize
    val effectParameterGroups: EffectParameterGroups = EffectParameterGroups()

    @DontSerialize
    @Transient
    var _modelSource: CModelSource? = null

    fun setup(modelSource: CModelSource) {
        _modelSource = modelSource
    }

    /** モデルから無くなったパラメータをグループから除く */
    fun update() {
        val model = _modelSource ?: return
        // Lists that become empty after pruning stay in the map.
        effectParameterGroups.groups.values.forEach { list -> list.removeAll { !model.parameterSourceSet.contains(it) } }
    }

    override fun deepCopy(param: CopyParam): CModelInfo {
        val ret = CModelInfo()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as? CModelInfo ?: throw IllegalStateException("reinit type mismatch : $source")
        effectParameterGroups.reinit(src.effectParameterGroups, param)
        // The model link is copied unchanged, so a copy still points at the source's model until
        // setup runs again; CModelSource.reinit ends with setup, which relinks it.
        _modelSource = src._modelSource
    }
}

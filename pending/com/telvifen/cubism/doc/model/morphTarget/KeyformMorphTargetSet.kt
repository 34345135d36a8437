package com.telvifen.cubism.doc.model.morphTarget

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CParameterGuid

/**
 * オブジェクトのモーフターゲット（モーフターゲット用のパラメータのキーごとのキーフォーム）と、
 * その混ぜ方の制約。
 */
@SerializableClass
class KeyformMorphTargetSet : ICopyable {

    @Serialize
    @get:JvmName("morphTargets_")
    val morphTargets: CArrayList<KeyFormMorphTarget> = CArrayList()

    fun getMorphTargets(): CArrayList<KeyFormMorphTarget> = morphTargets

    @Serialize
    var blendWeightConstraintSet: MorphTargetBlendWeightConstraintSet = MorphTargetBlendWeightConstraintSet()

    /** モーフターゲットのあるパラメータ */
    val boundParameterGuids: List<CParameterGuid>
        get() = morphTargets.mapNotNull { it.parameterGuid }.distinct()

    /** [parameterGuid] のモーフターゲットがあるとき true */
    fun contains(parameterGuid: CParameterGuid?): Boolean = morphTargets.any { it.parameterGuid == parameterGuid }

    /** [parameterGuid] のモーフターゲット */
    fun getMorphTargetList(parameterGuid: CParameterGuid?): List<KeyFormMorphTarget> =
        morphTargets.filter { it.parameterGuid == parameterGuid }

    /** [parameterGuid] のモーフターゲットのキー（昇順） */
    fun getKeys(parameterGuid: CParameterGuid?): List<Float> =
        getMorphTargetList(parameterGuid).mapNotNull { it.keyValue }.distinct().sorted()

    override fun deepCopy(param: CopyParam): KeyformMorphTargetSet {
        val ret = KeyformMorphTargetSet()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as? KeyformMorphTargetSet ?: throw IllegalStateException("reinit type mismatch : $source")
        morphTargets.clear()
        src.morphTargets.mapTo(morphTargets) { it.deepCopy(param) as KeyFormMorphTarget }
        blendWeightConstraintSet = src.blendWeightConstraintSet.deepCopy(param) as MorphTargetBlendWeightConstraintSet
    }
}

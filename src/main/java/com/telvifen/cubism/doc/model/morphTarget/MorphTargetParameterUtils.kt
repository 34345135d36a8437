/*
 * Gathers operations on the parameters that drive morph targets. They cover finding an object's
 * morph target parameters, finding the key its current value sits on, and resetting a parameter
 * before combining. They also cover moving keys and constraints from one parameter to another,
 * negating keys, and selecting the objects that use a parameter. The editing functions add their
 * undo to the given GroupUndo before changing anything.
 */
package com.telvifen.cubism.doc.model.morphTarget

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.param.CParameter
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.doc.selection.ISelector
import com.telvifen.type.CParameterGuid
import com.telvifen.undo.GroupUndo
import kotlin.math.abs

/**
 * モーフターゲットのパラメータにかかわる操作（パラメータの付け替え・反転・キーの選択）。
 */
object MorphTargetParameterUtils {
    /** [source] のモーフターゲットのパラメータ */
    fun getMorphTargetParameters(source: ACParameterControllableSource): List<CParameterSource> {
        val model = source._modelSource ?: return emptyList()
        // Guids the model does not know are skipped, and an object without a model gives an empty
        // list.
        return source.keyformMorphTargetSet.boundParameterGuids.mapNotNull { model.parameterSourceSet[it] }
    }

    /** [parameter] の値が [source] のモーフターゲットのキーにあるとき、そのキーの値 */
    fun getMorphTargetValue(source: ACParameterControllableSource, parameter: CParameter): Float? {
        // The match tolerance is the parameter's snap epsilon, but never less than KEY_EPSILON.
        // Example: with a snap epsilon of 0.01 and a value of 0.995, a key at 1.0 is returned.
        val eps = parameter.source.snapEpsilon.coerceAtLeast(KeyformMorphTargetSet.KEY_EPSILON)
        return source.keyformMorphTargetSet.getKeys(parameter.guid).firstOrNull { abs(it - parameter.value) <= eps }
    }

    /**
     * 次のパラメータと組み合わせる前の準備: モーフターゲットのパラメータは組み合わせられないので、
     * 組み合わせる前に値を既定値に戻す。
     */
    fun prepareCombine(parameter: CParameterSource) {
        if (!parameter.isMorphTarget) return
        val model = parameter._modelSource ?: return
        // The parameter goes back to its default in every model instance, not only the current
        // one.
        model.modelInstances.forEach { it.parameterSet[parameter.guid]?.value = parameter.defaultValue }
    }

    /** [obj] のモーフターゲットと制約のパラメータ [from] を [to] に付け替える（Undo を [undo] に加える） */
    fun replaceParameterWithUndo(obj: ACParameterControllableSource, from: CParameterGuid, to: CParameterGuid, undo: GroupUndo) {
        if (!obj.keyformMorphTargetSet.containsMorphTargetOrConstraint(from)) return
        undo += MorphTargetUtils.createUndo(obj, "Replace Parameter")
        obj.keyformMorphTargetSet.replaceParameter(from, to)
        obj.extendedKeyformMorphTargetSetIfAvailable?.replaceParameter(from, to)
    }

    /** [objects] の、パラメータ [guid] のモーフターゲットのキーの符号を反転する（Undo を [undo] に加える） */
    fun reverseKeyformsOnParameter(objects: List<ACParameterControllableSource>, guid: CParameterGuid, undo: GroupUndo) {
        for (obj in objects) {
            val targets = obj.keyformMorphTargetSet.getMorphTargetList(guid)
            if (targets.isEmpty()) continue
            undo += MorphTargetUtils.createUndo(obj, "Reverse Keys")
            // Example: keys 1.0 and -0.5 become -1.0 and 0.5. Constraints whose constraint
            // parameter is this one have their value negated in the same way.
            targets.forEach { t -> t.keyValue = t.keyValue?.let { -it } }
            obj.keyformMorphTargetSet.blendWeightConstraintSet.constraints
                .filter { it.constraintParameterGuid == guid }
                .forEach { it.constraintParameterValue = -it.constraintParameterValue }
            obj.onModified()
        }
    }

    /** パラメータ [guid] のモーフターゲットを持つオブジェクトを選択に加える */
    fun selectMorphTargetParameterKeys(objects: List<ACParameterControllableSource>, guid: CParameterGuid, selector: ISelector) {
        // Objects are added to the existing selection, and none are removed from it.
        objects.filter { it.keyformMorphTargetSet.contains(guid) }.forEach { selector.addSelected(it.selection) }
    }
}

/*
 * Every entry point for adding keys to one or more parameter-controlled objects ends in the
 * private addKeys. That method sends morph-target parameters to the object's morph target set and
 * all other parameters to KeyformGridSource.addKey. setBinding goes further and removes the keys
 * that the request does not list.
 */
package com.telvifen.cubism.doc.model.interpolator

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.morphTarget.KeyformMorphTargetSet
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetUtils
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.type.CParameterGuid
import com.telvifen.undo.GroupUndo

/**
 * キーフォームグリッドにキーを打つ操作。キーの無い軸は作り、新しい点のキーフォームはその点で
 * 補間した形で作る（[KeyformGridSource.addKey]）。Undo を受け取る操作は、変更前のグリッドと
 * キーフォームの Undo をそこに積む。
 */
object KeyformUtils {
    val instance get() = this

    /** パラメータと、その上に打つキー */
    class ParameterKeys(val parameterGuid: CParameterGuid, val keys: List<Float>) {
        constructor(parameter: CParameterSource, keys: List<Float>) : this(parameter.guid, keys)
    }

    class GuidKeys(val parameterGuid: CParameterGuid, val keys: List<Float>)

    class Binding(val parameterGuid: CParameterGuid, val keys: List<Float>)

    class Binder(val parameter: CParameterSource, val keys: List<Float>)

    class Applier(val parameterGuid: CParameterGuid, val keys: List<Float>)

    /** [source] のグリッドに [parameterGuid] のキー [keys] を打つ */
    private fun addKeys(source: ACParameterControllableSource, parameterGuid: CParameterGuid, keys: List<Float>): Boolean {
        // モーフターゲットのパラメータのキーはグリッドでなくモーフターゲットになる（0 はもとの形）
        if (source._modelSource?.parameterSourceSet?.get(parameterGuid)?.isMorphTarget == true) {
            // If MorphTargetUtils finds no base form, nothing is added and false is returned.
            val base = MorphTargetUtils.findKeyForm(source) ?: return false
            val set = source.keyformMorphTargetSet
            // Duplicates in the request are collapsed, and canAddKey with KEY_EPSILON decides on
            // each remaining value.
            val newKeys = keys.distinct().filter { set.canAddKey(parameterGuid, KeyformMorphTargetSet.KEY_EPSILON, it) }
            newKeys.forEach { MorphTargetUtils.addKey(source, base, parameterGuid, it) }
            return newKeys.isNotEmpty()
        }
        var added = false
        /**
         * Keys are added in ascending order, one at a time. The result is true if at least one
         * addKey call accepted its value, so a request whose keys all exist already returns false.
         */
        for (key in keys.distinct().sorted()) {
            if (source.keyformGridSource.addKey(parameterGuid, key)) added = true
        }
        return added
    }

    private fun addKeysWithUndo(sources: List<ACParameterControllableSource>, parameterGuid: CParameterGuid, keys: List<Float>, undo: GroupUndo?) {
        for (source in sources) {
            // The undo is recorded for every object before its edit, even when no key ends up
            // being added; with a null undo, nothing is recorded.
            undo?.plusAssign(source.handler.createUndo_forKeyformGridSourceEdit())
            addKeys(source, parameterGuid, keys)
        }
    }

    fun addKeys(objects: List<ACParameterControllableSource>, keys: ParameterKeys, model: CModel?, undo: GroupUndo) {
        addKeysWithUndo(objects, keys.parameterGuid, keys.keys, undo)
    }

    fun addParameterKeys(source: ACParameterControllableSource, keys: ParameterKeys): Boolean =
        addKeys(source, keys.parameterGuid, keys.keys)

    fun applyKeyforms(source: ACParameterControllableSource, keys: List<ParameterKeys>, model: CModel?, undo: GroupUndo) {
        // Here a single undo covers all the parameter keys applied to this one object.
        undo += source.handler.createUndo_forKeyformGridSourceEdit()
        keys.forEach { addKeys(source, it.parameterGuid, it.keys) }
    }

    fun applyGridKeyforms(source: ACParameterControllableSource, keys: List<GuidKeys>) {
        keys.forEach { addKeys(source, it.parameterGuid, it.keys) }
    }

    fun applyKeys(target: ACParameterControllableSource, applier: Applier): Boolean =
        addKeys(target, applier.parameterGuid, applier.keys)

    fun bindKeys(targets: List<ACParameterControllableSource>, binder: Binder, model: CModel?, undo: GroupUndo) {
        addKeysWithUndo(targets, binder.parameter.guid, binder.keys, undo)
    }

    /** [source] の [binding] のパラメータの軸を、ちょうど [Binding.keys] のキーにする */
    fun setBinding(source: ACParameterControllableSource, binding: Binding) {
        val grid = source.keyformGridSource
        // Missing keys are added first, so their blended forms come from the grid before any
        // unwanted keys go.
        addKeys(source, binding.parameterGuid, binding.keys)
        val existing = grid.findKeyformBinding(binding.parameterGuid) ?: return
        // filter builds a separate list, so keys can be removed while iterating. Example: an axis
        // [0, 0.5, 1] with requested keys [0, 1] loses 0.5. If no key is listed, the last removal
        // drops the axis.
        existing.keys.filter { key -> binding.keys.none { Math.abs(it - key) < existing.snapEpsilon } }
            .forEach { grid.removeKey(it, binding.parameterGuid) }
    }
}

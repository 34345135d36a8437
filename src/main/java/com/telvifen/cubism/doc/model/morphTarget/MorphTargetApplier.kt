/*
 * Adds morph targets to an object's interpolated form. calcWeights turns each bound parameter's
 * value into weights for the targets on that value's side, multiplied by the constraint weight.
 * applyMorphTargets then adds weight times (keyform minus base) for each target directly into the
 * form. resolveForm builds the same weighted sum as a separate form for one parameter, using
 * applyTo for each difference. postProcess clamps a form after differences have been added.
 */
package com.telvifen.cubism.doc.model.morphTarget

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.param.CParameter
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.type.CParameterGuid
import kotlin.math.abs

/**
 * モーフターゲットを形に足す: モーフターゲットのパラメータの値に応じた重みで、各モーフターゲットの
 * キーフォームともとのキーフォームの差分を足す。
 *
 * 重みはパラメータごとに、0（もとのキーフォーム）とキーの値を結ぶ折れ線で決まる。値がキーの間にあれば
 * 両側のキーに分け、いちばん外のキーの外では外のキーが 1。さらに制約（[MorphTargetBlendWeightConstraintSet]）の
 * 重みを掛ける。
 */
object MorphTargetApplier {
    /** [obj] の補間した形（interpolatedForm）に、[parameters] の値でのモーフターゲットを足す */
    fun applyMorphTargets(obj: ACParameterControllable, parameters: List<CParameter>) {
        val source = obj.source
        // Uses the set generated by extended interpolation when one is available, otherwise the
        // object's own set.
        val set = source.extendedKeyformMorphTargetSetIfAvailable ?: source.keyformMorphTargetSet
        if (set.morphTargets.isEmpty()) return
        // The set is bound lazily so that the targets can resolve their forms.
        if (set._owner == null) set.setup(source)
        val form = obj.interpolatedForm
        var applied = false
        for ((target, weight) in calcWeights(set, parameters)) {
            val keyform = target.keyform ?: continue
            val base = target.baseKeyform ?: continue
            // Targets whose keyform or base is not compatible with the form are skipped.
            if (!form.isCompatible(keyform) || !form.isCompatible(base)) continue
            form.blend(keyform, weight)
            // Blending the keyform with +w and the base with -w adds w times their difference;
            // with w 0.4 the form gains 0.4·keyform − 0.4·base.
            form.blend(base, -weight)
            applied = true
        }
        // postBlend runs once, and only if at least one target was added.
        if (applied) form.postBlend()
    }

    /**
     * 各モーフターゲットの重み（0 のものは除く）。
     */
    fun calcWeights(set: KeyformMorphTargetSet, parameters: List<CParameter>): List<Pair<KeyFormMorphTarget, Float>> {
        val ret = ArrayList<Pair<KeyFormMorphTarget, Float>>()
        for (guid in set.boundParameterGuids) {
            // A parameter missing from the list contributes nothing.
            val value = parameters.firstOrNull { it.guid == guid }?.value ?: continue
            val constraintWeight = set.blendWeightConstraintSet.blendWeightFor(guid, parameters)
            // A constraint weight of exactly 0 skips the parameter's targets.
            if (constraintWeight == 0f) continue
            for ((target, w) in calcWeightsOnParameter(set.getMorphTargetList(guid), value)) {
                if (w != 0f) ret.add(target to w * constraintWeight)
            }
        }
        return ret
    }

    /** ひとつのパラメータの値 [value] での、そのパラメータのモーフターゲットの重み */
    private fun calcWeightsOnParameter(targets: List<KeyFormMorphTarget>, value: Float): List<Pair<KeyFormMorphTarget, Float>> {
        // A value near 0 means the base form alone, so no weights are returned.
        if (abs(value) < 1e-6f) return emptyList()
        // Only targets whose key has the same sign as the value are used, sorted by magnitude.
        val side = targets.filter { t -> t.keyValue?.let { it != 0f && (it > 0f) == (value > 0f) } == true }
            .sortedBy { abs(it.keyValue!!) }
        if (side.isEmpty()) return emptyList()
        val v = abs(value)
        var prevKey = 0f
        var prev: KeyFormMorphTarget? = null
        for (t in side) {
            val k = abs(t.keyValue!!)
            // Finds the first key at or beyond the value and splits the weight between it and the
            // previous key. With keys 0.5 and 1 and value 0.75, w is 0.5 for each target; with
            // value 0.25 the 0.5 target gets 0.5 and the rest stays with the base.
            if (v <= k) {
                val w = (v - prevKey) / (k - prevKey)
                return listOfNotNull(t to w, prev?.let { it to 1f - w })
            }
            prevKey = k
            prev = t
        }
        // Beyond the outermost key, that target gets weight 1 and no further extrapolation is
        // done.
        return listOf(side.last() to 1f)
    }

    /**
     * [keyform] と [base] の差分（[keyform] と同じ種類のフォーム。値は差、範囲に収めない）。
     */
    fun applyTo(base: ACForm, keyform: ACForm): ACForm {
        val ret = keyform.copy()
        ret.zero()
        ret.blend(keyform, 1f)
        ret.blend(base, -1f)
        // Draw order and opacity are set as plain differences, which may be negative; postProcess
        // clamps them later.
        ret.drawOrder = keyform.drawOrder - base.drawOrder
        ret.opacity = keyform.opacity - base.opacity
        return ret
    }

    /** [applyTo] と同じ（もとのキーフォームに対するいまのキーフォームの差分） */
    fun diff(base: ACForm, current: ACForm): ACForm = applyTo(base, current)

    /**
     * [source] の、パラメータ [guid] のいまの値（[set]）でのモーフターゲットの差分の和（差分が無ければ null）。
     */
    fun resolveForm(guid: CParameterGuid, source: ACParameterControllableSource, set: CParameterSet): ACForm? {
        // Uses the object's own set, not the one generated by extended interpolation.
        val morphSet = source.keyformMorphTargetSet
        if (morphSet._owner == null) morphSet.setup(source)
        val weights = calcWeights(morphSet, set.parameters).filter { it.first.parameterGuid == guid }
        var ret: ACForm? = null
        var drawOrder = 0f
        for ((target, weight) in weights) {
            val keyform = target.keyform ?: continue
            val base = target.baseKeyform ?: continue
            val delta = applyTo(base, keyform)
            // The sum starts as a zeroed copy of the first resolvable keyform.
            val sum = ret ?: keyform.copy().also { it.zero(); ret = it }
            sum.blend(delta, weight)
            // Draw order is summed as a float and rounded once: deltas 3 at weight 0.5 and 4 at
            // weight 0.25 give 2.5, which rounds to 3.
            drawOrder += delta.drawOrder * weight
        }
        ret?.drawOrder = Math.round(drawOrder)
        return ret
    }

    /** 差分を足したあとのキーフォームを範囲に収める */
    fun postProcess(keyform: ACForm) {
        keyform.opacity = keyform.opacity.coerceIn(0f, 1f)
        // Draw order is clamped into 0 to 1000.
        keyform.drawOrder = keyform.drawOrder.coerceIn(MIN_DRAW_ORDER, MAX_DRAW_ORDER)
        keyform.multiplyColor.clamp()
        keyform.screenColor.clamp()
    }

    private const val MIN_DRAW_ORDER = 0
    private const val MAX_DRAW_ORDER = 1000
}

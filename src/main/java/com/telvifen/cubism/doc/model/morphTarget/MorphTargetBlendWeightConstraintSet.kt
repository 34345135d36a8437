/*
 * Keeps an object's morph-target blend-weight constraints and turns them into one multiplier for
 * each morph-target parameter. tryAdd uses ConstraintCheck to reject rows that constrain a
 * parameter by itself or repeat a pair at a value within EPSILON. blendWeightFor groups the rows
 * by constraint parameter, interpolates each group at the current value, and multiplies the
 * results. The remove and replace methods keep rows in step when parameters are deleted or
 * reassigned.
 */
package com.telvifen.cubism.doc.model.morphTarget

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.param.CParameter
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CParameterGuid
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.SimpleUndo
import kotlin.math.abs

/**
 * オブジェクトのモーフターゲットの混ぜ方の制約の一覧。
 */
@SerializableClass
class MorphTargetBlendWeightConstraintSet : ICopyable {

    @Serialize
    val constraints: CArrayList<MorphTargetBlendWeightConstraint> = CArrayList()

    /** 制約を加えられるかどうかの確かめ */
    class ConstraintCheck {
        enum class Result {
            /** 問題なし */
            OK,

            /** 加えられない（同じものがある・自分自身を制約にするなど） */
            BLOCKING_OCCURRED
        }

        companion object {
            /**
             * Blocks a parameter constraining itself and a second row for the same pair at the
             * same value.
             */
            fun check(set: MorphTargetBlendWeightConstraintSet, target: CParameterGuid, constraint: CParameterGuid, value: Float): Result =
                if (target == constraint || set.find(target, constraint, value) != null) Result.BLOCKING_OCCURRED else Result.OK
        }
    }

    fun find(target: CParameterGuid, constraint: CParameterGuid, value: Float): MorphTargetBlendWeightConstraint? =
        constraints.firstOrNull {
            // Values match within 0.0001.
            it.morphTargetParameterGuid == target && it.constraintParameterGuid == constraint && abs(it.constraintParameterValue - value) < EPSILON
        }

    /**
     * 制約を加える。同じ組（同じ値）がある・自分自身を制約にするときは加えず false。
     */
    fun tryAdd(target: CParameterGuid, constraint: CParameterGuid, value: Float, blendWeight: Float): Boolean {
        // A blocked row is not added, and the list is left unchanged.
        if (ConstraintCheck.check(this, target, constraint, value) != ConstraintCheck.Result.OK) return false
        constraints.add(MorphTargetBlendWeightConstraint(target, constraint, value, blendWeight))
        return true
    }

    fun remove(constraint: MorphTargetBlendWeightConstraint): Boolean = constraints.remove(constraint)

    /** モーフターゲットのパラメータ [guid] の制約を除く */
    fun removeByMorphTargetParameter(guid: CParameterGuid) {
        // Only rows where guid is the morph-target side are removed; removeByParameter also
        // removes rows where it is the constraint side.
        constraints.removeAll { it.morphTargetParameterGuid == guid }
    }

    /** パラメータ [guid] にかかわる制約（どちらの側でも）を除く */
    fun removeByParameter(guid: CParameterGuid) {
        constraints.removeAll { it.morphTargetParameterGuid == guid || it.constraintParameterGuid == guid }
    }

    fun contains(guid: CParameterGuid): Boolean =
        constraints.any { it.morphTargetParameterGuid == guid || it.constraintParameterGuid == guid }

    /** パラメータ [from] を [to] に付け替える */
    fun replaceParameter(from: CParameterGuid, to: CParameterGuid) {
        for (c in constraints) {
            // Both sides are checked separately, so a row whose two guids both equal from gets
            // both replaced.
            if (c.morphTargetParameterGuid == from) c.morphTargetParameterGuid = to
            if (c.constraintParameterGuid == from) c.constraintParameterGuid = to
        }
    }

    /**
     * モーフターゲットのパラメータ [target] の差分に掛ける重み: 制約のパラメータごとに、いまの値で
     * 制約の重みを線形に補間し（端の外は端の重み）、それらを掛け合わせる。制約が無ければ 1。
     */
    fun blendWeightFor(target: CParameterGuid, parameters: List<CParameter>): Float {
        var weight = 1f
        // Each constraint parameter contributes one factor; a parameter missing from the list is
        // skipped and leaves the weight unchanged.
        for ((constraintGuid, list) in constraints.filter { it.morphTargetParameterGuid == target }.groupBy { it.constraintParameterGuid }) {
            val value = parameters.firstOrNull { it.guid == constraintGuid }?.value ?: continue
            val sorted = list.sortedBy { it.constraintParameterValue }
            weight *= when {
                // Outside the range of row values, the end row's weight is used.
                value <= sorted.first().constraintParameterValue -> sorted.first().blendWeight
                value >= sorted.last().constraintParameterValue -> sorted.last().blendWeight
                else -> {
                    // The value lies strictly between the first and last row values here, so row
                    // i+1 exists and has a larger value; rows at 0→1 and 1→0 give weight 0.75 at
                    // value 0.25.
                    val i = sorted.indexOfLast { it.constraintParameterValue <= value }
                    val a = sorted[i]
                    val b = sorted[i + 1]
                    // The divisor is never 0, because b's value is greater than the value and a's
                    // is not.
                    val t = (value - a.constraintParameterValue) / (b.constraintParameterValue - a.constraintParameterValue)
                    a.blendWeight + (b.blendWeight - a.blendWeight) * t
                }
            }
        }
        // Factors multiply: 0.75 from one constraint parameter and 0.5 from another give 0.375.
        return weight
    }

    /** この一覧の Undo（変更の前に作る） */
    fun createUndo(name: String = "Blend Weight Constraint"): ACUndoable = SimpleUndo(name, this)

    /** Removes every constraint. */
    fun clear() = constraints.clear()

    override fun deepCopy(param: CopyParam): MorphTargetBlendWeightConstraintSet {
        val ret = MorphTargetBlendWeightConstraintSet()
        ret.reinit(this, param)
        return ret
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as MorphTargetBlendWeightConstraintSet
        constraints.clear()
        // Each row is deep-copied, so editing the copy does not change the source set.
        src.constraints.mapTo(constraints) { it.deepCopy(param) as MorphTargetBlendWeightConstraint }
    }

    companion object {
        /**
         * Tolerance used by find and tryAdd when comparing constraint values.
         */
        private const val EPSILON = 0.0001f
    }
}

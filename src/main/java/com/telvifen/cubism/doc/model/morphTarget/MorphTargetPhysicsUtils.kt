/*
 * Handles blend weight constraints when a parameter is moved and physics may be involved.
 * isPhysicsBound tells whether either of the two parameters is a physics output. moveParameter
 * moves constraints from one constraint parameter to another, and its result tells whether any of
 * them could not be moved.
 */
package com.telvifen.cubism.doc.model.morphTarget

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.type.CParameterGuid
import com.telvifen.undo.GroupUndo
import com.telvifen.util.UUOption

/**
 * パラメータを付け替えるときの、物理演算とモーフターゲットの制約の扱い。
 */
object MorphTargetPhysicsUtils {
    /** 付け替えるパラメータ（[from] か [to]）が物理演算の出力先になっているとき true */
    fun isPhysicsBound(objects: List<ACParameterControllableSource>, from: CParameterGuid, to: CParameterGuid): Boolean {
        // Only the first object's model is checked, and an empty list gives false.
        val model = objects.firstOrNull()?._modelSource ?: return false
        return model.allPhysicsSettings.any { setting -> setting.outputs.any { it.destination == from || it.destination == to } }
    }

    /**
     * [objects] の制約のうち、制約のパラメータが [from] のものを [to] に付け替える（Undo を [undo] に加える）。
     * 付け替えると重なる（同じ組がある・自分自身を制約にする）ものは付け替えず、そのときは BLOCKING_OCCURRED。
     */
    fun moveParameter(
        objects: List<ACParameterControllableSource>,
        from: CParameterGuid,
        to: CParameterGuid,
        undo: GroupUndo
    ): MorphTargetBlendWeightConstraintSet.ConstraintCheck.Result {
        var result = MorphTargetBlendWeightConstraintSet.ConstraintCheck.Result.OK
        for (obj in objects) {
            val set = obj.keyformMorphTargetSet.blendWeightConstraintSet
            val moving = set.constraints.filter { it.constraintParameterGuid == from }
            if (moving.isEmpty()) continue
            undo += set.createUndo("Move Parameter")
            for (c in moving) {
                val target = c.morphTargetParameterGuid ?: continue
                // The constraint is removed before the check so it cannot clash with itself, and
                // it stays removed if the check fails. Example: (M, from, 0.5, weight 1) with no
                // clash becomes (M, to, 0.5, weight 1).
                set.remove(c)
                val check = MorphTargetBlendWeightConstraintSet.ConstraintCheck.check(set, target, to, c.constraintParameterValue)
                if (check == MorphTargetBlendWeightConstraintSet.ConstraintCheck.Result.OK) {
                    set.tryAdd(target, to, c.constraintParameterValue, c.blendWeight)
                } else {
                    // Keeps the last failing result across all objects. OK is returned only when
                    // every move passed.
                    result = check
                }
            }
        }
        return result
    }

    fun showAlertAbout4or5Bindings() {
        UUOption.showInformationOnFrame(
            Messages.identity("Some blend weight constraints could not be moved to the parameter driven by physics, because they would overlap existing constraints.")
        )
    }
}

/*
 * One serializable constraint row that gives a blend weight for one morph-target parameter at one
 * value of a constraint parameter. Several rows for the same pair form the piecewise-linear curve
 * that MorphTargetBlendWeightConstraintSet.blendWeightFor reads, and rows for different constraint
 * parameters multiply. The no-argument constructor leaves both guids null and the weight at 1.
 */
package com.telvifen.cubism.doc.model.morphTarget

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CParameterGuid

/**
 * モーフターゲットの混ぜ方の制約: 制約のパラメータ（[constraintParameterGuid]）が
 * [constraintParameterValue] のとき、モーフターゲットのパラメータ（[morphTargetParameterGuid]）の
 * 差分を [blendWeight] 倍する（値の間は線形に補間する）。
 */
@SerializableClass
class MorphTargetBlendWeightConstraint() : ICopyable {

    @Serialize
    var morphTargetParameterGuid: CParameterGuid? = null

    @Serialize
    var constraintParameterGuid: CParameterGuid? = null

    @Serialize
    var constraintParameterValue: Float = 0f

    /**
     * The default of 1 leaves the morph-target difference unchanged.
     */
    @Serialize
    var blendWeight: Float = 1f

    constructor(morphTargetParameterGuid: CParameterGuid, constraintParameterGuid: CParameterGuid, constraintParameterValue: Float, blendWeight: Float) : this() {
        this.morphTargetParameterGuid = morphTargetParameterGuid
        this.constraintParameterGuid = constraintParameterGuid
        this.constraintParameterValue = constraintParameterValue
        this.blendWeight = blendWeight
    }

    /**
     * All four fields are copied, so the copy behaves the same in blendWeightFor.
     */
    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as MorphTargetBlendWeightConstraint
        morphTargetParameterGuid = src.morphTargetParameterGuid
        constraintParameterGuid = src.constraintParameterGuid
        constraintParameterValue = src.constraintParameterValue
        blendWeight = src.blendWeight
    }

    override fun toString(): String = "Constraint($morphTargetParameterGuid by $constraintParameterGuid = $constraintParameterValue : $blendWeight)"
}

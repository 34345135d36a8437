package com.telvifen.cubism.doc.animation.movie.effect.attr.value

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICPosData
import com.telvifen.serialize.SerializableClass

/**
 * A Bézier handle of an animation curve key: a point on the time/value plane. [posF] is its exact
 * frame, [pos] the whole frame it is filed under; both move together when keys are shifted.
 */
@SerializableClass
class CBezierCtrlPt : ICPosData {
    override var pos: Int = 0

    var posF: Float = 0f

    var doubleValue: Double = 0.0

    /**
     * For deepCopy. pos, posF and value stay 0 until reinit.
     */
    constructor()

    constructor(posF: Float, value: Double) {
        set(posF, value)
    }

    /** Places the handle at frame [posF] (and files it under the nearest whole frame) with [value]. */
    fun set(posF: Float, value: Double) {
        this.posF = posF
        // Math.round on a Float rounds halves up: 2.5 files under 3, and -2.5 under -2.
        this.pos = Math.round(posF)
        this.doubleValue = value
    }

    override fun deepCopy(param: CopyParam): CBezierCtrlPt {
        val copy = CBezierCtrlPt()
        copy.reinit(this, param)
        return copy
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        if (source !is CBezierCtrlPt) {
            throw IllegalStateException("reinit type mismatch : $source")
        }
        // pos is copied, not worked out again from posF, so a pos shifted apart from posF stays as
        // it was.
        pos = source.pos
        posF = source.posF
        doubleValue = source.doubleValue
    }

    override fun toString(): String = "{posF:$posF , value:$doubleValue}"
}

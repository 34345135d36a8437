/*
 * A single keyframe holding an integer position and a double value, with copy support and a
 * tolerance-based comparison.
 */
package com.telvifen.cubism.doc.animation.movie.effect.attr.value

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICPosData
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize

@SerializableClass
class CSeqPt : ICopyable, ICPosData {
    @Serialize
    internal var isCorner: Boolean = false
    @Serialize
    override var pos: Int = 0

    /**
     * Not serialized. Reading returns doubleValue; writing parses the argument's toString as a
     * double, so a non-numeric value throws NumberFormatException.
     */
    @DontSerialize
    var value: Any
        get() = this.doubleValue
        set(value) {
            this.doubleValue = value.toString().toDouble()
        }
    @Serialize
    var doubleValue: Double = 0.toDouble()
        internal set

    constructor() {}

    constructor(pos: Int, value: Double) {
        this.pos = pos
        this.doubleValue = value
    }

    constructor(p: CSeqPt) {
        this.pos = p.pos
        this.doubleValue = p.doubleValue
    }

    /**
     * Builds the point from this one's fields, then reinit assigns the same pos and doubleValue
     * again.
     */
    override fun deepCopy(param: CopyParam): CSeqPt {
        val pt = CSeqPt(this.pos, this.doubleValue)
        pt.reinit(this, param)
        return pt
    }

    override fun reinit(copyable: ICopyable, param: CopyParam) {
        if (copyable !is CSeqPt) {
            throw IllegalStateException("reinit type mismatch : $copyable")
        } else {
            this.pos = copyable.pos
            this.doubleValue = copyable.doubleValue
        }
    }

    /**
     * Two points match when their positions are equal and their values differ by strictly less
     * than error. For example, 1.00000 and 1.00005 match under the default 1e-4, while a
     * difference of exactly 1e-4 does not.
     */
    fun compare(t: CSeqPt, error: Double = COMPARE_VALUE_ERROR): Boolean {
        if (Math.abs(t.doubleValue - this.doubleValue) >= error) {
            return false
        } else if (t.pos != this.pos) {
            return false
        } else {
            return true
        }
    }

    companion object {
        private const val COMPARE_VALUE_ERROR = 1.0E-4
    }
}

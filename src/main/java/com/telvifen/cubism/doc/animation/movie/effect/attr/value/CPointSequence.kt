/*
 * Holds a keyframe curve as CSeqPt points and caches a dense table of linearly interpolated values
 * between the first and last key. Edits only change points and mark the sequence dirty. update
 * then rebuilds keyPts2, keyMin/keyMax, posStart, values2 and curMin/curMax, clears the flag and
 * calls the owning attribute's onSequenceUpdateAfter. Copies are made through deepCopy and reinit.
 * The companion builds preset curves from rows of position/value pairs.
 */
package com.telvifen.cubism.doc.animation.movie.effect.attr.value

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICPosData
import com.telvifen.cubism.doc.animation.movie.effect.attr.PosDataOps
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import jp.lanlanex.util.ArrayUtil
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

@SerializableClass
class CPointSequence @JvmOverloads constructor(
    attr: ICMvAttr? = null,
    pos: Int = 0,
    value: Double = 0.0
) : ACValueSequence(attr, value) {
    /**
     * Kept sorted by ascending pos, with no two points sharing a pos. update divides by the gap
     * between neighbours, and the PosDataOps scans rely on this order.
     */
    @Serialize
    internal var points: Array<CSeqPt> = emptyArray()

    init {
        super.setDirty_exe(true)
    }

    constructor(pos: Int, value: Double) : this(null, pos, value)

    override fun deepCopy(param: CopyParam): CPointSequence {
        val copy = CPointSequence()
        copy.reinit(this, param)
        return copy
    }

    /**
     * Copies base state through reinitBase, then deep-copies each point, so later edits to one
     * sequence's points do not reach the other.
     */
    override fun reinit(copyable: ICopyable, param: CopyParam) {
        if (copyable !is CPointSequence) {
            throw IllegalStateException("reinit type mismatch : $copyable")
        }
        reinitBase(copyable)
        this.points = Array(copyable.points.size) { copyable.points[it].deepCopy(param) }
    }

    public override fun dump() {
        var xs: String
        var ys: String
        xs = ""
        ys = ""
        val length = this.points.size

        for (i in 0 until length) {
            val pt = this.points[i]
            xs = xs + String.format("%6.1f < ", pt.pos.toDouble())
            ys = ys + String.format("%6.1f < ", pt.value)
        }

        System.out.printf("PointData x[%s]\n", xs)
        System.out.printf("          y[%s]\n", ys)
    }

    /**
     * Finds the first point whose pos is not below the given pos. An exact match has its value
     * overwritten in place; otherwise a new point is inserted there, which keeps order and
     * uniqueness. Example: with points at 0 and 10, setting pos 5 stops at index 1 and inserts
     * between them.
     */
    public override fun setDoubleValueAuto(pos: Int, value: Double) {
        var i = 0

        while (i < this.points.size && this.points[i].pos < pos) {
            ++i
        }

        val pt = CSeqPt(pos, value)
        if (i >= this.points.size) {
            this.points = ArrayUtil.insert(this.points, pt, i) as Array<CSeqPt>
        } else if (i == 0 && this.points[0].pos > pos) {
            this.points = ArrayUtil.insert(this.points, pt, 0) as Array<CSeqPt>
        } else {
            if (this.points[i].pos == pos) {
                this.points[i].value = value
            } else {
                this.points = ArrayUtil.insert(this.points, pt, i) as Array<CSeqPt>
            }
        }

        super.setDirty_exe(true)
    }

    /**
     * Marks dirty even when nothing is removed. Only a point with exactly this pos is deleted.
     */
    public override fun removeDoubleValueAuto(pos: Int) {
        super.setDirty_exe(true)

        var i = 0

        while (i < this.points.size && this.points[i].pos < pos) {
            ++i
        }

        if (i >= this.points.size || this.points[i].pos != pos) {
            return
        } else {
            this.points = ArrayUtil.remove(this.points, i) as Array<CSeqPt>
        }
    }

    public override fun clear() {
        super.setDirty_exe(true)
        this.points = arrayOfNulls<CSeqPt>(0) as Array<CSeqPt>

        for (i in 0 until 0) {
            this.points[i] = CSeqPt()
        }
    }

    /**
     * Writes the keyMin and keyMax from the last update into minMax[0] and minMax[1]. For an empty
     * curve these are Integer.MAX_VALUE and Integer.MIN_VALUE.
     */
    public fun getKeyRange(minMax: IntArray) {
        minMax[0] = this.keyMin
        minMax[1] = this.keyMax
    }

    protected override fun update() {
        val length = this.points.size
        // The buffer is reused when it is large enough, so keyPts2 may be longer than the point
        // count and only its first length entries are current.
        if (this.keyPts2 == null || this.keyPts2!!.size < length) {
            this.keyPts2 = IntArray(length)
        }

        for (i in 0 until length) {
            this.keyPts2!![i] = this.points[i].pos
        }

        if (length == 0) {
            this.keyMin = Integer.MAX_VALUE
            this.keyMax = Integer.MIN_VALUE
        } else {
            this.keyMin = this.keyPts2!![0]
            this.keyMax = this.keyPts2!![length - 1]
        }

        this.curMin = java.lang.Double.POSITIVE_INFINITY
        this.curMax = java.lang.Double.NEGATIVE_INFINITY
        // With no points, values2[0] holds baseValue, while curMin and curMax are set to 0.
        if (this.points.isEmpty()) {
            this.posStart = 0
            if (this.values2 != null && this.values2!!.size >= 1) {
                this.values2!![0] = this.baseValue
            } else {
                this.values2 = doubleArrayOf(this.baseValue)
            }

            this.curMax = 0.0
            this.curMin = this.curMax
        } else if (this.points.size == 1) {
            this.posStart = this.points[0].pos
            val v = this.points[0].doubleValue
            if (this.values2 != null && this.values2!!.size >= 1) {
                this.values2!![0] = v
            } else {
                this.values2 = doubleArrayOf(v)
            }

            this.curMax = v
            this.curMin = this.curMax
        } else {
            this.posStart = this.points[0].pos
            // values2 spans the first to the last key inclusive and is indexed by pos minus
            // posStart, e.g. keys at 10 and 40 need 31 slots.
            val i3 = this.points[this.points.size - 1].pos - this.posStart + 1
            if (this.values2 != null) {
                if (this.values2!!.size < i3) {
                    this.values2 = DoubleArray(i3)
                }
            } else {
                this.values2 = DoubleArray(i3)
            }

            // Linear interpolation between each pair of neighbouring points
            for (i4 in 1 until this.points.size) {
                val pt = this.points[i4 - 1]
                val pt2 = this.points[i4]

                // Example: points (0, 0) and (30, 100) give r 0.5 at pos 15, so values2[15] is 50.
                // The endpoint shared by adjacent segments is written twice with the same value.
                for (pos in pt.pos..pt2.pos) {
                    val r = (pos.toDouble() - pt.pos.toDouble()) / (pt2.pos - pt.pos).toDouble()
                    var v1 = pt.doubleValue + (pt2.doubleValue - pt.doubleValue) * r
                    this.values2!![pos - this.posStart] = v1
                    if (v1 < this.curMin) {
                        this.curMin = v1
                    }

                    if (v1 > this.curMax) {
                        this.curMax = v1
                    }
                }
            }
        }

        // The flag is cleared before the callback runs, so a callback that reads this sequence
        // finds it marked clean.
        super.setDirty_exe(false)
        val attr = this.attr
        if (attr != null) {
            attr.onSequenceUpdateAfter?.invoke(this)
        }
    }

    override fun setDirty() {
        super.setDirty_exe(true)
    }

    override fun addFrame(pos: Int, frameCount: Int) {
        this.points = PosDataOps.shiftPositions(
            this.points as Array<ICPosData>,
            pos,
            frameCount
        ) as Array<CSeqPt>
        this.setDirty()
    }

    override fun removeFrame(pos: Int, frameCount: Int) {
        // Points inside pos to pos + frameCount - 1 are dropped and later points move back by
        // frameCount, which may leave a shorter array.
        this.points = PosDataOps.collapsePositions(
            this.points as Array<ICPosData>,
            pos,
            frameCount
        ) as Array<CSeqPt>
        this.setDirty()
    }

    companion object {
        private val POINTS: Array<DoubleArray> = arrayOf(
            doubleArrayOf(0.0, 0.0, 22.0, 450.0, 43.0, 205.0),
            doubleArrayOf(0.0, 0.0, 12.0, 111.0, 25.0, 392.0),
            doubleArrayOf(0.0, 0.0, 30.0, 100.0, 100.0, 0.0),
            doubleArrayOf(0.0, 0.0, 50.0, 500.0, 100.0, 400.0),
            doubleArrayOf(
                0.0,
                0.0,
                100.0,
                50.0,
                150.0,
                500.0,
                300.0,
                500.0,
                600.0,
                400.0,
                800.0,
                900.0,
                1000.0,
                600.0
            )
        )

        fun getPointTable(): Array<DoubleArray> {
            return POINTS
        }

        /**
         * A row is read as position/value pairs. The first and last pairs are placed directly and
         * the loop fills the middle, so a six-entry row yields three points. The index wraps by
         * the row count, e.g. i = 5 selects row 0.
         */
        fun createPreset(i: Int): CPointSequence {
            val s: CPointSequence = CPointSequence()
            val p: DoubleArray = getPointTable()[i % getPointTable().size]
            val num = p.size / 2
            s.points = Array(num) { CSeqPt() }
            var pt: CSeqPt = CSeqPt(p[0].toInt(), p[1])
            s.points[0] = pt
            pt = CSeqPt(p[p.size - 2].toInt(), p[p.size - 1])
            s.points[s.points.size - 1] = pt

            for (i4 in 0..num - 3) {
                pt = CSeqPt(p[2 + i4 * 2].toInt(), p[2 + i4 * 2 + 1])
                s.points[i4 + 1] = pt
            }

            return s
        }

        @JvmStatic
        fun main(ss: Array<String>) {
            val s: CPointSequence = createPreset(0)

            for (i in 0 until 120) {
                val v: Double = s.getDoubleValue(i)
                System.out.printf("%7.3f > %7.3f\t\t\t\t\t@@BezierData\n", i.toDouble(), v)
            }
        }
    }
}

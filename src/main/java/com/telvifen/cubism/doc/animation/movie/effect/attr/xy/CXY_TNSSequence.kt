/*
 * Animates a 2D point over integer frames: it keeps keyframes (CPtTNS values with x, y and a frame
 * pos) sorted by frame and lazily samples a smooth curve through them into a per-frame table. The
 * mutators (setPointAuto, removePointAuto, addFrame, removeFrame, clear, reinit, setDirty) only
 * replace or edit points and raise dirty. The readers (getPoint_exe and the getPoint overloads,
 * getKeyFrames, keyMin/keyMax, getPathForDebug) call update() first when dirty is set. update()
 * rebuilds the path, the keyframe list, the sample table and the x/y bounds. Lookups outside the
 * keyframe range return the first or last sample instead of failing.
 */
package com.telvifen.cubism.doc.animation.movie.effect.attr.xy

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICPosData
import com.telvifen.cubism.doc.animation.movie.effect.attr.KeyFrames
import com.telvifen.cubism.doc.animation.movie.effect.attr.PosDataOps
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import jp.telvifen.type_editor.LDPath
import jp.lanlanex.util.ArrayUtil
import jp.lanlanex.util.DebugFlags

/**
 * 点のアニメーション
 */
@SerializableClass
class CXY_TNSSequence : ICXY_ValueSequence {

    @Serialize
    var points = emptyArray<CPtTNS>()

    /**
     * Stale-cache flag; the init block sets it, so the first read after construction always runs
     * update().
     */
    @DontSerialize
    @Transient
    internal var dirty: Boolean = false

    /**
     * Becomes the only sample when there are no keyframes.
     */
    @Serialize
    private var basePt: GVector2

    @Serialize
    override var attr: ICMvAttr? = null

    @DontSerialize
    @Transient
    internal lateinit var path: LDPath

    /**
     * Builds an empty instance and lets reinit fill it, so copying and reinit share one code path.
     */
    override fun deepCopy(param: CopyParam): CXY_TNSSequence {
        val copy = CXY_TNSSequence()
        copy.reinit(this, param)
        return copy
    }

    constructor() {
        basePt = GVector2(0f, 0f)
    }

    /**
     * Only x and y are used; they become the base point.
     */
    constructor(x: Float, y: Float, pos: Int) {
        basePt = GVector2(x, y)
    }

    init {
        dirty = true
    }

    /**
     * The four bounds stay NaN until the first update(); getPoint_exe treats a NaN curMaxX as
     * never updated.
     */
    @DontSerialize
    @Transient
    override var curMinX: Double = Double.NaN

    @DontSerialize
    @Transient
    override var curMaxX: Double = Double.NaN

    @DontSerialize
    @Transient
    override var curMinY: Double = Double.NaN

    @DontSerialize
    @Transient
    override var curMaxY: Double = Double.NaN

    /**
     * Frame number stored at result[0]; a frame f is looked up at result[f - posStart].
     */
    @DontSerialize
    @Transient
    protected var posStart: Int = 0

    /**
     * Frame of each keyframe in array order, rebuilt by update().
     */
    @DontSerialize
    @Transient
    protected var keyPts: IntArray? = null

    @DontSerialize
    @Transient
    override var keyMin: Int = 0
        get() {
            if (dirty) update()
            return field
        }

    @DontSerialize
    @Transient
    override var keyMax: Int = 0
        get() {
            if (dirty) update()
            return field
        }

    /**
     * When dirty is clear, this returns the array cached by the last update() rather than a new
     * one.
     */
    override fun getKeyFrames(): IntArray {
        if (dirty) update()
        if (keyPts == null) {
            if (DebugFlags.isDebug()) {
                throw RuntimeException("Illegal State : ")
            }
        }
        return keyPts!!
    }

    /**
     * keyMin and keyMax take the first and last entries, which rely on points being sorted by
     * frame as setPointAuto keeps them.
     */
    protected fun update() {
        path = SmoothCurveBuilder.buildPath(points)

        keyPts = IntArray(points.size)
        for (i in keyPts!!.indices) {
            keyPts!![i] = points[i].pos
        }

        // An empty sequence gets keyMin greater than keyMax, so any range test between them
        // matches no frame.
        if (keyPts!!.size == 0) {
            keyMin = Int.MAX_VALUE
            keyMax = Int.MIN_VALUE
        } else {
            keyMin = keyPts!![0]
            keyMax = keyPts!![keyPts!!.size - 1]
        }


        curMinX = Double.POSITIVE_INFINITY
        curMaxX = Double.NEGATIVE_INFINITY
        curMinY = Double.POSITIVE_INFINITY
        curMaxY = Double.NEGATIVE_INFINITY


        // With no keyframes the single sample is the base point, but all four bounds are set to
        // 0.0, not to its coordinates.
        if (points.size == 0) {
            posStart = 0
            result = arrayOf(GVector2(basePt.x, basePt.y))
            curMaxY = 0.0
            curMinY = curMaxY
            curMaxX = curMinY
            curMinX = curMaxX

        } else if (points.size == 1) {
            posStart = points[0].pos
            result = arrayOf(GVector2(points[0].getX(), points[0].getY()))
            curMaxX = points[0].getX().toDouble()
            curMinX = curMaxX
            curMaxY = points[0].getY().toDouble()
            curMinY = curMaxY


        } else {
            // Keyframes at frames 10 and 14 give a table of 14 - 10 + 1 = 5 samples.
            posStart = points[0].pos
            val posEnd = points[points.size - 1].pos
            result = Array(posEnd - posStart + 1) { GVector2() }

            result = Array(posEnd - posStart + 1) { GVector2() }

            // Each segment samples its two end frames as well, so a shared keyframe is written
            // twice and the later segment's value is kept.
            for (i in 1..points.size - 1) {
                val ptPre = points[i - 1]
                val ptNext = points[i]
                val pos_pre = ptPre.pos
                val pos_next = ptNext.pos
                var pos = pos_pre
                while (pos <= pos_next) {
                    var posNorm = pos - ptPre.pos
                    var posDouble = posNorm.toDouble()
                    // Segment parameter from 0 to 1; for frames 10 to 14 the values are 0, 0.25,
                    // 0.5, 0.75 and 1.0 for curve piece i - 1.
                    val pos1000 = (posDouble / (ptNext.pos - ptPre.pos))


                    val pt = path.getPoint(i - 1, pos1000.toDouble())
                    result[pos - posStart] = GVector2(pt)
                    if (pt.x < curMinX) {
                        curMinX = pt.x
                    }
                    if (pt.x > curMaxX) {
                        curMaxX = pt.x
                    }
                    if (pt.y < curMinY) {
                        curMinY = pt.y
                    }
                    if (pt.y > curMaxY) {
                        curMaxY = pt.y
                    }

                    pos++
                }
            }
        }

        dirty = false
    }

    @DontSerialize
    @Transient
    lateinit var result: Array<GVector2>


    /**
     * Runs update() when dirty so path is set before it is returned.
     */
    fun getPathForDebug(): LDPath {
        if (dirty) update()
        return path
    }

    override fun setDirty() {
        dirty = true
    }

    /**
     * Prints only x and y of each keyframe, to one decimal place.
     */
    override fun dump() {
        var out = ""

        for (pt in points) {

            out += (String.format("%6.1f ", pt.getX())
                    + " , " + String.format("%6.1f ", pt.getY()) + " , ")
        }
        System.out.printf("SNSPointData pos , v = { %s } \n",
                out
        )
    }

    override fun isKeyFrame(pos: Int): Boolean {
        return KeyFrames.contains(getKeyFrames(), pos)
    }

    /**
     * Blends the two neighbouring integer frames in a straight line: for 3.25 it returns frame 3
     * plus 0.25 of the step to frame 4. Each end is clamped on its own.
     */
    fun getPoint(pos: Double): GVector2 {
        val posInt = pos.toInt()
        val posEnd = posInt + 1

        val start = getPoint_exe(posInt)
        val vWidth = getPoint_exe(posEnd).minus(start)
        val posWidth = pos - posInt
        return start.plus(vWidth.times(posWidth.toFloat()))
    }

    override fun getPoint(pos: Int): GVector2 {
        val result = getPoint_exe(pos)
        if (DebugFlags.isDebug()
                && (java.lang.Double.isNaN(result.x.toDouble()) || (java.lang.Double.isNaN(result.y.toDouble()))
                        )) {
            getPoint_exe(pos)
            if (DebugFlags.isDebug()) {
                throw RuntimeException("Illegal State : ")
            }
        }

        return result
    }

    fun getPoint_exe(pos: Int): GVector2 {
        if (dirty) {
            update()
        }

        if (java.lang.Double.isNaN(curMaxX) && DebugFlags.isDebug()) {
            throw RuntimeException("Illegal State : " + javaClass)
        }

        // With posStart 10 and 5 samples, frame 8 returns result[0] and frame 20 returns
        // result[4].
        var idx = pos - posStart
        if (idx < 0) {
            return result!![0]
        } else if (idx >= result!!.size) {
            return result!![result!!.size - 1]
        }

        return result!![idx]
    }


    override fun clear() {
        dirty = true
        points = arrayOfNulls<CPtTNS>(0) as Array<CPtTNS>
    }

    /**
     * Hands the keyframes to PosDataOps.shiftPositions, keeps the returned array and marks the
     * cache stale.
     */
    override fun addFrame(pos: Int, frameCount: Int) {
        val newPts = PosDataOps.shiftPositions(points as Array<ICPosData>, pos, frameCount)
        this.points = newPts as Array<CPtTNS>
        dirty = true
    }

    override fun removeFrame(pos: Int, frameCount: Int) {
        val newPts = PosDataOps.collapsePositions(points as Array<ICPosData>, pos, frameCount)
        this.points = newPts as Array<CPtTNS>
        dirty = true
    }

    /**
     * dirty is raised before the search, so even a point that ends up unchanged forces a rebuild.
     */
    override fun setPointAuto(pos: Int, x: Float, y: Float) {
        dirty = true

        //その時間に存在する = setPoint
        //存在しない				= add
        //エラー				exception


        if (DebugFlags.isDebug() && (java.lang.Double.isNaN(x.toDouble()) || java.lang.Double.isNaN(y.toDouble()))) {
            if (DebugFlags.isDebug()) {
                throw RuntimeException("Illegal State : ")
            }
        }

        val posSearchTime = pos
        var idx = 0
        // Linear scan to the first keyframe whose frame is at least pos; for frames 0, 10 and 20
        // with pos 15 it stops at index 2.
        while (idx < points!!.size) {
            if (points!![idx].pos < posSearchTime) {
                idx++
            } else {
                break
            }
        }
        val pingpoint = CPtTNS(x, y, pos)

        // Past the end: the new point is appended.
        if (idx >= points!!.size) {
            val newPts = ArrayUtil.insert(points!!, pingpoint, idx)!!
            this.points = newPts as Array<CPtTNS>

        } else if (idx == 0 && points!![0].pos > posSearchTime) {
            val newPts = ArrayUtil.insert(points!!, pingpoint, 0)!!
            this.points = newPts as Array<CPtTNS>

            //既にポイントが存在する場合
        } else if (points!![idx].pos == posSearchTime) {
            points!![idx].setLocation(x, y)

            //ポイントを挿入
        } else {
            val newPts = ArrayUtil.insert(points!!, pingpoint, idx)!!
            this.points = newPts as Array<CPtTNS>
        }
    }

    /**
     * Removes only an exact frame match; otherwise points stays as it is, yet dirty is still
     * raised.
     */
    override fun removePointAuto(pos: Int) {
        dirty = true


        val posSearchTime = pos
        var idx = 0
        while (idx < points!!.size) {
            if (points!![idx].pos < posSearchTime) {
                idx++
            } else {
                break
            }
        }
        if (idx < points!!.size && points!![idx].pos == posSearchTime) {
            val newPts = ArrayUtil.remove(points!!, idx)!!
            this.points = newPts as Array<CPtTNS>
        }
    }

    /**
     * The points and the base point are deep-copied, but attr is shared with the source. Any other
     * source type throws.
     */
    override fun reinit(src: ICopyable, param: CopyParam) {
        if (src is CXY_TNSSequence) {
            //point , base
            points = Array(src.points.size) { i -> src.points[i].deepCopy() as CPtTNS }
            attr = src.attr
            basePt = src.basePt.deepCopy() as GVector2
        } else {
            throw IllegalStateException("reinit type mismatch : " + src)
        }
        dirty = true

    }

    companion object {
        private val GOSA_ = 0.05
    }


}

/*
 * Holds an ordered list of control points plus an open or closed flag, and evaluates the curve
 * through a CurveChain rebuilt from them. A float parameter picks a segment by its integer part
 * and a position within it by its fraction. An open curve has one segment fewer than its point
 * count; a closed curve has as many. Every lookup goes through evaluateSegment, so rebuildCurve
 * must run after the points or the flag change.
 */
package com.telvifen.graphics.curve

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.graphics3d.type.GVector3
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

@SerializableClass
class CPointCurve {


    // 制御点
    @Serialize
    val curvePoints: CArrayList<CurvePoint>


    // 曲線が開いているか
    @Serialize
    var isOpen: Boolean = true

    /**
     * 点曲線の構成単位
     */
    @SerializableClass
    class CCurvePt(
        @Serialize override val point: GVector2 = GVector2(),
        @Serialize override val isCorner: Boolean = false
    ) : CurvePoint {
        constructor(x: Float, y: Float, isCorner: Boolean) : this(GVector2(x, y), isCorner)

    }

    private var snsCurve = CurveChain()


    constructor() {
        curvePoints = CArrayList()
    }

    constructor(ptList: List<CurvePoint>, isOpen: Boolean) {
        curvePoints = CArrayList(ptList)
        this.isOpen = isOpen
        rebuildCurve()
    }

    fun refresh() {
        rebuildCurve()
    }

    fun rebuildCurve() {
        snsCurve.setPoints(curvePoints, isOpen)
    }

    fun getTangent(param: Float): GVector2? {
        val pBase = getPointAt(param)!!
        // Uses a forward difference over h, switched to backward near the end: with 4 points, 2.96
        // + 0.05 is not below 3, so it differences from 2.91.
        val h = 0.05f

        // 終点付近
        if (param + h < curvePoints.size - 1) {
            val pAfter = getPointAt(param + h)
            val normal = pAfter!!.minus(pBase)
            normal.normalize()
            return normal
        } else {
            // まず終点から細かい距離を取る
            val pBefore = getPointAt(param - h) ?: return null

            val normal = pBase.minus(pBefore)
            normal.normalize()
            return normal
        }
    }

    /**
     * 上記のメソッドに合わせて制御点間のカーブパラメータを指定すれば座標値を返す
     *
     * @param param 制御点間のカーブパラメータ
     */
    fun getPointAt(param: Float): GVector2? {
        // Floor, not truncation, so 2.25 gives segment 2 at 0.25 and -0.5 gives segment -1 at 0.5.
        val index = floor(param.toDouble()).toFloat().toInt()
        val frac = param - floor(param.toDouble()).toFloat()

        return evaluateSegment(index, frac)
    }

    /**
     * 与えられたカーブパラメータの範囲外は端点の値を返す
     */
    fun getClampedPointAt(param: Float): GVector2 {
        if (param < 0) {
            return getPointAt(0f)!!
        }
        // Clamps to the end of the last segment.
        val n = curvePoints.size + (if (this.isOpen) -1 else 0)
        // Past the last segment the end point is returned: a closed curve of 4 points has n = 4,
        // so param 5 evaluates segment 3 at t = 1.
        if (param >= n) {
            return evaluateSegment(n - 1, 1f)!!
        }

        return getPointAt(param)!!
    }

    /**
     * 指定の制御点インデックスから始まるカーブ区間上の位置を評価する
     *
     * @param t     0.0 ~ 1.0
     */
    fun evaluateSegment(index: Int, t: Float): GVector2? {
        return snsCurve.evaluate(index, t)
    }

    /**
     * カーブの最近点問い合わせ
     */
    data class NearestPt(
        val t: Float,
        // パラメータ
        val distance: Float,
        // 距離
        val pt: GVector2,
        // 座標
    )

    fun findNearestPoint(p: GVector2): NearestPt? {
        /**
         * The coarse pass samples 8 steps per segment over 0..n: an open 4-point curve gives n = 3
         * and 25 samples. Squared distances are compared, and the root is taken only for the
         * result.
         */
        val n = 7
        val sum = (1 + n) * (curvePoints.size + (if (this.isOpen) -1 else 0)) + 1
        val step = 1f / (1 + n)
        var min = Float.MAX_VALUE
        var ret: GVector2? = null

        // 範囲を調べる
        var hit = 0f
        for (i in 0..<sum) {
            val t = i * step

            val pt = getPointAt(t)
            val dist = (p.x - pt!!.x) * (p.x - pt.x) + (p.y - pt.y) * (p.y - pt.y)
            if (dist < min) {
                min = dist
                hit = t
                ret = pt
            }
        }

        // 上記にある程度詰める
        val s2 = 1f / ((1 + n) * 3) // 一区画を3分割した刻みで調べる
        val range = 1f / (1 + n) // 一区画以降は調べない

        run {
            var t = max(0.0, (hit - range).toDouble()).toFloat()
            while (t < min(
                    (curvePoints.size + (if (this.isOpen) -1 else 0)).toDouble(),
                    (hit + range).toDouble()
                ).toFloat()
            ) {
                val pt = getPointAt(t) ?: throw IllegalStateException("illegal state : " + t)

                val dist = (p.x - pt.x) * (p.x - pt.x) + (p.y - pt.y) * (p.y - pt.y)
                if (dist < min) {
                    min = dist
                    hit = t
                    ret = pt
                }
                t += s2
            }
        }

        /**
         * Reached only when no sample ran, for example an open curve with no points, where the
         * sample count is negative.
         */
        if (ret == null) {
            return null
        }

        return NearestPt(hit, sqrt(min.toDouble()).toFloat(), ret)
    }

    /**
     * Each segment yields density + 1 samples at t = j / (density + 1), excluding t = 1, plus the
     * curve's end point once. The default 9 gives t = 0, 0.1, ..., 0.9 and 10n + 1 vertices, all
     * at z = 1.
     */
    fun sampleVertices(density: Int = 9): List<GVector3> {
        if (curvePoints.size == 0) return emptyList()

        val n = curvePoints.size + (if (this.isOpen) -1 else 0)
        if (n == 0) return emptyList()
        val ret = CArrayList<GVector3>((1 + density) * n + 1)

        val z = 1f
        for (i in 0..<n) {
            for (j in 0..density) {
                val t = j.toFloat() / (density + 1)
                val x = evaluateSegment(i, t)!!
                ret.add(x.toVector3(z))
            }
        }

        val x = evaluateSegment(n - 1, 1f)!!
        ret.add(x.toVector3(z))
        return ret
    }
}

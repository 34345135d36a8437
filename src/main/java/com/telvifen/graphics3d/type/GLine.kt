/*
 * Line in the XY plane, stored as the coefficients of a*x + b*y + c = 0. It can be built from
 * coefficients, from two points, or from a point and a normal. Instance methods solve for one
 * coordinate, measure point distance and intersect two lines. Companion functions do the same from
 * raw coefficients or point pairs. perpendicularFoot projects a point onto the line through two
 * points and returns the foot, its parameter and an unsigned distance.
 */
package com.telvifen.graphics3d.type

import com.telvifen.serialize.SerializableClass
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * XY平面上の直線。
 *
 *
 */
@SerializableClass
class GLine {
    var coefA = 0f
    var coefB = 0f
    var coefC = 0f

    constructor()

    constructor(a: Float, b: Float, c: Float) {
        this.coefA = a
        this.coefB = b
        this.coefC = c
    }

    /**
     * 2点を通る直線。
     */
    constructor(x1: Float, y1: Float, x2: Float, y2: Float) {
        // E.g. (0,0) and (1,1) give a=1, b=-1, c=0, i.e. x - y = 0, which both points satisfy.
        this.coefA = -(y1 - y2)
        this.coefB = x1 - x2
        this.coefC = y1 * x2 - x1 * y2

    }

    fun yForX(x: Float): Float {
        // Divides by coefB, so a vertical line with b=0 yields infinity or NaN; xForY does the
        // same with coefA for horizontal lines.
        return (-coefC - coefA * x) / coefB
    }

    fun xForY(y: Float): Float {
        return (-coefC - coefB * y) / coefA
    }

    fun signedDistance(p: GVector2): Float {
        return signedDistance(coefA, coefB, coefC, p)
    }

    fun distance(p: GVector2): Float {
        return distance(coefA, coefB, coefC, p)
    }

    /**
     * 2つの直線の交点。平行の場合はnullを返す。
     */
    fun intersect(line: GLine): GVector2? {

        // This is the determinant of the two coefficient pairs. An exact zero means the lines are
        // parallel, and identical lines count as parallel too.
        val delta = coefA * line.coefB - line.coefA * coefB

        if (delta == 0f) {
            //平行な場合は[null]を返す。
            return null
        }

        // E.g. x - y = 0 and x + y - 2 = 0: delta = 1*1 - 1*(-1) = 2, x = ((-1)(-2) - 1*0)/2 = 1,
        // y = (1*0 - 1*(-2))/2 = 1.
        val x = (coefB * line.coefC - line.coefB * coefC) / delta
        val y = (line.coefA * coefC - coefA * line.coefC) / delta

        return GVector2(x, y)
    }

    class Perpendicular(val param: Float, val distance: Float, private val pointX: Float, private val pointY: Float) {

        fun getPoint(): GVector2 {
            return GVector2(pointX, pointY)
        }
    }

    companion object {

        /**
         * p1を通り、p1とp2の差を法線方向とする直線。
         *
         * 正規化されていないので必要なら正規化すること。
         */
        fun fromPoints(p1: GVector2, p2: GVector2): GLine {

            return GLine().apply {
                // The normal is p1 - p2, and c is chosen so that p1 satisfies the equation, so the
                // line passes through p1 perpendicular to p2→p1.
                coefA = p1.x - p2.x
                coefB = p1.y - p2.y
                coefC = -coefA * p1.x - coefB * p1.y
            }
        }



        /**
         * 直線と点の距離の2乗。
         */
        fun squaredDistance(p1: GVector2, p2: GVector2, q: GVector2): Float {

            val a = p1.y - p2.y
            val b = -(p1.x - p2.x)
            val c = -(a * p1.x + b * p1.y)
            // This residual is not normalized. Squaring it and dividing by a²+b² gives the squared
            // distance without a square root.
            val ad: Float = a * q.x + b * q.y + c
            return ad * ad / (a * a + b * b)
        }

        /**
         * 直線と点の距離。
         *
         * 直線の方程式の係数を直接指定。
         * 正規化されているの必要なし。正規化されてなくても正しい値を返す。
         */

        fun distance(a: Float, b: Float, c: Float, p: GVector2): Float {
            val x: Float = abs(a * p.x + b * p.y + c)
            return x / sqrt(a * a + b * b)
        }

        /**
         * 直線と点の距離（正負付き）。
         *
         * 直線の方程式の係数を直接指定。
         */
        fun signedDistance(a: Float, b: Float, c: Float, p: GVector2): Float {
            // Dividing by the normal's length turns the residual into a true distance. It is
            // positive on the side the (a,b) normal points to.
            return (a * p.x + b * p.y + c) / sqrt(a * a + b * b)
        }

        /**
         * 点aからp1,p2を通る直線へ下ろした垂線の足を求める。
         * p1とp2が同じ点の場合はnullを返す。
         */
        fun perpendicularFoot(p1: GVector2, p2: GVector2, a: GVector2): Perpendicular? {
            val dhp = GVector2(p1, p2)

            if (dhp.x == 0f && dhp.y == 0f) {
                return null
            }

            val ph_nor = dhp.norm_new()
            ph_nor.normalize()

            val parameter = (ph_nor.x * (a.y - p1.y) - ph_nor.y * (a.x - p1.x)) / (dhp.y * ph_nor.x - dhp.x * ph_nor.y)

            val distance: Float
            // Divides by whichever normal component is usable, taking y when x is exactly zero, so
            // the division is not by zero.
            if (ph_nor.x == 0f) {
                distance = (a.y - p1.y - parameter * dhp.y) / ph_nor.y
            } else {
                distance = (a.x - p1.x - parameter * dhp.x) / ph_nor.x
            }
            // The foot is p1 + (p2 - p1) * parameter, so parameter is 0 at p1 and 1 at p2, and
            // values outside 0..1 lie beyond the segment.
            val footX = p1.x + dhp.x * parameter
            val footY = p1.y + dhp.y * parameter

            // 距離は絶対値で返す
            return if (distance < 0) {
                Perpendicular(parameter, -distance, footX, footY)
            } else Perpendicular(parameter, distance, footX, footY)

        }
    }
}

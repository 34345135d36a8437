/*
 * A mutable float 2D point or vector. The arithmetic operators and the _new methods return fresh
 * instances. The assign operators, set, add_, mul_, normalize and norm change this, and all but
 * the operators return it for chaining. Copying goes through the ICopyable pair: deepCopy creates
 * an empty vector and reinit fills it. The companion solves small linear problems in the plane:
 * splitting a point along two axes by Cramer's rule, barycentric weights, and a sign test for
 * whether a point lies in a triangle.
 */
package com.telvifen.graphics3d.type

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.inspector.FloatDef
import com.telvifen.serialize.SerializableClass
import jp.telvifen.type_editor.EditorPoint
import java.awt.geom.Point2D
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * XY平面上の点・ベクトル（float）。
 *
 * x, y はフィールドとして公開し、Java形式の getX()/setX() も持つ。
 */
@SerializableClass
open class GVector2 : ICopyable
{
    // @JvmField leaves x a bare field with no generated getter or setter, so the explicit getX and
    // setX below do not clash with them.
    @JvmField
    @FloatDef(order = 100)
    var x: Float = 0f

    @JvmField
    @FloatDef(order = 150)
    var y: Float = 0f

    //----------------------------------------
    // constructor
    //----------------------------------------
    constructor()

    constructor(x: Float, y: Float)
    {
        this.x = x
        this.y = y
    }

    constructor(x: Int, y: Int) : this(x.toFloat(), y.toFloat())

    constructor(v: GVector2)
    {
        x = v.x
        y = v.y
    }

    /**
     * from から to へ向かうベクトル（to - from）。
     */
    constructor(from: GVector2, to: GVector2)
    {
        // For example, from (1, 1) to (4, 5) gives (3, 4).
        x = to.x - from.x
        y = to.y - from.y
    }

    constructor(p: Point2D)
    {
        x = p.x.toFloat()
        y = p.y.toFloat()
    }

    /**
     * from から to へ向かうベクトル（to - from）。
     */
    constructor(from: Point2D, to: Point2D)
    {
        x = (to.x - from.x).toFloat()
        y = (to.y - from.y).toFloat()
    }

    fun getX(): Float = x

    fun getY(): Float = y

    fun setX(value: Float)
    {
        x = value
    }

    fun setY(value: Float)
    {
        y = value
    }

    fun set(x: Float, y: Float): GVector2
    {
        this.x = x
        this.y = y
        return this
    }

    fun set(v: GVector2): GVector2
    {
        x = v.x
        y = v.y
        return this
    }

    //----------------------------------------
    // operator function
    //----------------------------------------
    operator fun unaryMinus(): GVector2 = GVector2(-x, -y)

    operator fun plus(v: GVector2): GVector2 = GVector2(x + v.x, y + v.y)

    operator fun minus(v: GVector2): GVector2 = GVector2(x - v.x, y - v.y)

    operator fun times(d: Float): GVector2 = GVector2(x * d, y * d)

    // This is float division, so d = 0 gives infinite or NaN components instead of an exception.
    operator fun div(d: Float): GVector2 = GVector2(x / d, y / d)

    // Because both plus and plusAssign are declared, Kotlin reports `a += b` as ambiguous when a
    // is a var. It resolves to this in-place form only when a is a val.
    operator fun plusAssign(v: GVector2)
    {
        x += v.x
        y += v.y
    }

    operator fun minusAssign(v: GVector2)
    {
        x -= v.x
        y -= v.y
    }

    operator fun timesAssign(d: Float)
    {
        x *= d
        y *= d
    }

    operator fun divAssign(d: Float)
    {
        x /= d
        y /= d
    }

    /** 自分に v を足して自分を返す */
    fun add_(v: GVector2): GVector2
    {
        x += v.x
        y += v.y
        return this
    }

    /** 自分を d 倍して自分を返す */
    fun mul_(d: Float): GVector2
    {
        x *= d
        y *= d
        return this
    }

    //----------------------------------------
    // length / direction
    //----------------------------------------
    fun length(): Float = sqrt(x * x + y * y)

    fun lengthSq(): Float = x * x + y * y

    fun distance(v: GVector2): Float = distance(x, y, v.x, v.y)

    fun distance(px: Float, py: Float): Float = distance(x, y, px, py)

    // infix lets callers write a dotProduct b. The result is 0 for perpendicular vectors.
    infix fun dotProduct(v: GVector2): Float = x * v.x + y * v.y

    /** 外積のZ成分（this × v） */
    infix fun crossProduct(v: GVector2): Float = x * v.y - y * v.x

    /**
     * 長さを1にして自分を返す。ゼロベクトルはそのまま。
     */
    fun normalize(): GVector2
    {
        val len = length()
        // A zero or NaN length fails this test, so such vectors come back unchanged instead of
        // being divided by zero.
        if (len > 0f)
        {
            x /= len
            y /= len
        }
        return this
    }

    /** 長さを1にした新しいベクトル。ゼロベクトルはゼロベクトルを返す */
    fun normalize_new(): GVector2 = GVector2(this).normalize()

    /**
     * 自分を法線（左に90度回転したベクトル (-y, x)）にして自分を返す。長さは変えない。
     */
    fun norm(): GVector2
    {
        // Rotates 90° counterclockwise in a y-up frame: (1, 0) becomes (0, 1), and (0, 1) becomes
        // (-1, 0). The old x is saved because x is overwritten first.
        val tx = x
        x = -y
        y = tx
        return this
    }

    /** 法線（左に90度回転したベクトル (-y, x)）を新しく作る。長さは変えない */
    fun norm_new(): GVector2 = GVector2(-y, x)

    /**
     * this から v への線形補間。t=0 で this、t=1 で v。結果は out に書いて返す。
     */
    @JvmOverloads
    fun interpolate(v: GVector2, t: Float, out: GVector2 = GVector2()): GVector2
    {
        // t is not clamped: from (0, 0) to (10, 20), t = 0.25 gives (2.5, 5) and t = 2 gives (20,
        // 40). out may be this or v, because each component reads its own inputs before writing
        // them.
        out.x = x + (v.x - x) * t
        out.y = y + (v.y - y) * t
        return out
    }

    fun toVector3(z: Float = 0f): GVector3 = GVector3(x, y, z)

    /** double の点（新しいインスタンス） */
    fun toLDPointF(): EditorPoint = EditorPoint(x.toDouble(), y.toDouble())

    /** 同じ値の新しいインスタンス */
    override fun reflectCopy(): GVector2 = deepCopy(CopyParam.backupParam)

    /** 同じ値の新しいベクトル */
    fun duplicate(): GVector2 = GVector2(x, y)
    /** 同じ値の新しいベクトル（[reflectCopy]） */
    fun reflectClone(): GVector2 = reflectCopy()

    //----------------------------------------
    // ICopyable
    //----------------------------------------
    override fun deepCopy(param: CopyParam): GVector2
    {
        // The field copy lives in reinit, so a subclass that overrides reinit changes deepCopy,
        // reflectCopy and reflectClone too.
        val d = GVector2()
        d.reinit(this, param)
        return d
    }

    override fun reinit(source: ICopyable, param: CopyParam)
    {
        // A source that is not a GVector2 throws before any field changes.
        val src = source as? GVector2
            ?: throw IllegalStateException("reinit type mismatch : $source")
        x = src.x
        y = src.y
    }

    override fun equals(other: Any?): Boolean
    {
        if (other !is GVector2)
        {
            return false
        }
        // This is an exact comparison; equalsWithEpsilon below gives a per-component tolerance.
        return x == other.x && y == other.y
    }

    override fun hashCode(): Int = 31 * x.hashCode() + y.hashCode()

    override fun toString(): String = String.format("[%7.3f ,%7.3f]", x, y)

    /** x, y がどちらも [epsilon] 以内で等しいとき true */
    fun equalsWithEpsilon(other: GVector2, epsilon: Float): Boolean =
        abs(x - other.x) <= epsilon && abs(y - other.y) <= epsilon

    companion object
    {
        fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float
        {
            val dx = x2 - x1
            val dy = y2 - y1
            return sqrt(dx * dx + dy * dy)
        }

        /** 点の平均（重心）。空のリストは原点 */
        fun average(points: Collection<GVector2>): GVector2
        {
            val ret = GVector2()
            // An empty collection returns the origin instead of dividing by a zero count.
            if (points.isEmpty())
            {
                return ret
            }
            // Sums in float and divides once by the count, so (0, 0), (2, 0) and (1, 3) average to
            // (1, 1).
            for (p in points)
            {
                ret.x += p.x
                ret.y += p.y
            }
            ret.x /= points.size
            ret.y /= points.size
            return ret
        }

        /**
         * (px, py) - origin = s * axisX + t * axisY を解き、[s, t] を返す。
         * 2つの軸が平行（または長さ0）のときは null。
         */
        fun toLocal(px: Float, py: Float, origin: GVector2, axisX: GVector2, axisY: GVector2): FloatArray? =
            projectToAxes(px, py, origin, axisX, axisY, FloatArray(2))

        /**
         * ベジェの制御点 (px, py) を、アンカー origin からの dir 方向の割合と normal 方向の量に分解する。
         * [s, t] は (px, py) = origin + s * dir + t * normal を満たす。解けないときは null。
         */
        fun solveCurve(px: Float, py: Float, origin: GVector2, dir: GVector2, normal: GVector2): FloatArray? =
            projectToAxes(px, py, origin, dir, normal, FloatArray(2))

        /**
         * p - origin を2つの軸 axisX, axisY の成分 [s, t] に分解して out に書く。
         * 軸が平行（または長さ0）のときは null。
         */
        fun projectToAxes(p: GVector2, origin: GVector2, axisX: GVector2, axisY: GVector2, out: FloatArray?): FloatArray? =
            projectToAxes(p.x, p.y, origin, axisX, axisY, out ?: FloatArray(2))

        private fun projectToAxes(px: Float, py: Float, origin: GVector2, axisX: GVector2, axisY: GVector2, out: FloatArray): FloatArray?
        {
            // det is the 2D cross product of the two axes. It is zero when they are parallel or
            // either has length 0, and then no unique split exists.
            val det = axisX.x * axisY.y - axisX.y * axisY.x
            // Only an exact zero is rejected, so nearly parallel axes give very large s and t.
            if (det == 0f || det.isNaN())
            {
                return null
            }
            // For example, axes (2, 0) and (0, 1) with origin (0, 0) and point (4, 3) give det =
            // 2, s = (4·1 − 3·0)/2 = 2 and t = (2·3 − 0·4)/2 = 3, so (4, 3) = 2·(2, 0) + 3·(0, 1).
            val dx = px - origin.x
            val dy = py - origin.y
            // Cramer's rule for dx = s*ax + t*bx, dy = s*ay + t*by
            out[0] = (dx * axisY.y - dy * axisY.x) / det
            out[1] = (axisX.x * dy - axisX.y * dx) / det
            return out
        }

        /**
         * 点 (px, py) の三角形 (a, b, c) に対する重心座標 [wa, wb, wc]（合計1）を out に書いて返す。
         * 三角形が潰れている（面積0）ときは null。
         */
        fun computeBarycentric(px: Float, py: Float, a: GVector2, b: GVector2, c: GVector2, out: FloatArray?): FloatArray?
        {
            val v0x = b.x - a.x
            val v0y = b.y - a.y
            val v1x = c.x - a.x
            val v1y = c.y - a.y
            // det is twice the triangle's signed area. The 1e-12 cutoff is absolute, not scaled by
            // the triangle's size.
            val det = v0x * v1y - v0y * v1x
            if (abs(det) < 1e-12f || det.isNaN())
            {
                return null
            }
            val dx = px - a.x
            val dy = py - a.y
            // wb and wc solve p - a = wb·(b - a) + wc·(c - a) by Cramer's rule, and wa is set so
            // the three sum to 1. For example, a (0, 0), b (1, 0), c (0, 1) and p (0.25, 0.5) give
            // [0.25, 0.25, 0.5]; a negative weight means p is outside.
            val wb = (dx * v1y - dy * v1x) / det
            val wc = (v0x * dy - v0y * dx) / det
            // An out array supplied by the caller must hold at least three floats.
            val ret = out ?: FloatArray(3)
            ret[0] = 1f - wb - wc
            ret[1] = wb
            ret[2] = wc
            return ret
        }

        /**
         * 点 (px, py) が三角形 (a, b, c) の内側（辺上を含む）にあるか。向きはどちらでもよい。
         */
        fun isInsideTriangle(px: Float, py: Float, a: GVector2, b: GVector2, c: GVector2): Boolean
        {
            // Each d is the cross product of an edge with the vector to the point, so its sign
            // tells which side of that edge the point lies on.
            val d1 = (b.x - a.x) * (py - a.y) - (b.y - a.y) * (px - a.x)
            val d2 = (c.x - b.x) * (py - b.y) - (c.y - b.y) * (px - b.x)
            val d3 = (a.x - c.x) * (py - c.y) - (a.y - c.y) * (px - c.x)
            val hasNeg = d1 < 0f || d2 < 0f || d3 < 0f
            val hasPos = d1 > 0f || d2 > 0f || d3 > 0f
            // The point is inside when no two signs disagree. Zeros count as lying on an edge, so
            // edge points are included and either winding order works.
            return !(hasNeg && hasPos)
        }
    }
}

/** p と同じ位置の GVector2 */
fun fromPoint2D(p: Point2D): GVector2 = GVector2(p)

/** 先頭2要素 (x, y) の GVector2 */
fun FloatArray.toVector2(): GVector2 = GVector2(this[0], this[1])

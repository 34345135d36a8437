/*
 * Computes 2D geometry predicates over GVector2 points for triangulation: segment intersection,
 * signed triangle area, point-in-triangle and point-in-polygon tests, and directed angles. The
 * sign of signedArea2 drives classifyPointInTriangle, which isInsideTriangle wraps, while
 * isPointInPolygon counts ray crossings over an index ring into a TriPoint list. The functions
 * keep no state.
 */
package com.telvifen.graphics3d.editableMesh.triangulation

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.util.MathUtil
import kotlin.math.atan2

object GeometryUtil {
    /**
     * 求解一线段和另一线段的交点
     */
    fun intersectSegments(a: GVector2, b: GVector2, c: GVector2, d: GVector2): GVector2? {
        // t is the crossing's position along AB from a, and s its position along CD measured from
        // d; e.g. a=(0,0), b=(2,0), c=(1,-1), d=(1,1) gives tt=2, tu=2, denom=4, so t=s=0.5 and
        // the result is (1,0).
        val tt = (d.y - c.y) * (d.x - a.x) - (d.x - c.x) * (d.y - a.y)
        val tu = (b.x - a.x) * (d.y - a.y) - (b.y - a.y) * (d.x - a.x)
        val denom = (b.x - a.x) * (d.y - c.y) - (b.y - a.y) * (d.x - c.x)
        val t = tt / denom
        val s = tu / denom

        // Parallel or collinear segments make denom zero, so t and s become infinite or NaN, fail
        // this range test and return null; touching endpoints (t or s exactly 0 or 1) still count.
        if (t !in 0f..1f || s !in 0f..1f) {
            return null
        }

        return GVector2(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y))
    }

    /**
     * @return null if not intersect
     */
    fun edgeIntersection(a: Edge, b: Edge): GVector2? {
        return intersectSegments(a.start, a.end, b.start, b.end)
    }

    /**
     * 返回△ABP有符号面积的两倍，值>0表示A->B->P顺时针
     */
    fun signedArea2(a: GVector2, b: GVector2, p: GVector2): Float {
        // Example: a=(0,0), b=(1,0), p=(0,1) gives 1*(0-1) = -1, so this counter-clockwise order
        // in y-up coordinates is negative.
        return b.x * (a.y - p.y) + a.x * (p.y - b.y) + p.x * (b.y - a.y)
    }

    /**
     * @return : 1=inside, -1=boundary, 0=outside
     */
    fun classifyPointInTriangle(
        a: GVector2,
        b: GVector2,
        c: GVector2,
        p: GVector2
    ): Int {
        // Each value tells which side of one edge p lies on; three strict values of one sign mean
        // inside for either winding, one sign with some zeros means on an edge or vertex, and
        // mixed signs mean outside.
        val d1 = signedArea2(a, p, b)
        val d2 = signedArea2(b, p, c)
        val d3 = signedArea2(c, p, a)
        return if (0f < d1 && 0f < d2 && 0f < d3) 1 else if (0f > d1 && 0f > d2 && 0f > d3) 1 else if (0f <= d1 && 0f <= d2 && 0f <= d3) -1 else if (0f >= d1 && 0f >= d2 && 0f >= d3) -1 else 0
    }

    fun isInsideTriangle(
        a: GVector2,
        b: GVector2,
        c: GVector2,
        p: GVector2,
        withEdge: Boolean
    ): Boolean {
        val result = classifyPointInTriangle(a, b, c, p)
        assert(
            result == -1 || result == 0 || result == 1
        )
        if (result == 1) {
            return true
        } else if (withEdge && result == -1) { //在边上也算inside
            return true
        }

        return false
    }

    fun angleBetween(from: GVector2, to: GVector2): Float {
        val crossZ = from.x * to.y - from.y * to.x


        val dotFT = from.x * to.x + from.y * to.y
        // atan2 of cross and dot gives the signed turn in (-π, π]; negatives are shifted into [0,
        // 2π), e.g. from=(1,0), to=(0,-1) gives -π/2, returned as 3π/2.
        var theta = atan2(crossZ.toDouble(), dotFT.toDouble()).toFloat()


        if (theta < 0) {
            theta += MathUtil.getTwoPI()
        }



        val epsilon = 1e-5f
        assert(
            (-epsilon) <= theta && theta <= (MathUtil.getTwoPI() + epsilon)
        )

        return theta
    }

    /**
     * 点是否在一个简单多边形内
     *
     * @param vertices    多边形的点集合
     * @param polyIndices 多边形的点索引
     * @param v           判断点
     * @param isBoundary  是否把边上的点算作在多边形内
     * @return 点在多边体内返回 true，反之 false。isBoundary 时边上的点也返回 true
     */
    fun isPointInPolygon(
        vertices: List<TriPoint>,
        polyIndices: IntArray,
        v: GVector2,
        isBoundary: Boolean = false
    ): Boolean {
        var on = false //是否在边上
        var inside = 0 //内部计数

        val indSize = polyIndices.size
        for (iend in 0 until indSize) { //取当前点和下一点组成的边
            val istart = polyIndices[iend]
            var i2 = iend + 1
            i2 %= indSize
            val vend = polyIndices[i2]
            val s = vertices[istart]
            val e = vertices[vend]

            if (isBoundary) {
                val vs = (v - s)
                val ve = (v - e)

                val lenSquare = vs.length() * ve.length()
                val aabb = vs.dotProduct(ve) //点乘


                // Between s and e the two vectors point opposite ways, so the dot product is minus
                // the product of lengths and the sum is about zero; at an endpoint both sides are
                // zero.
                if ((aabb + lenSquare) <= lenSquare * MathUtil.getEpsilon()) { //在边上
                    on = true
                }
            }



            // Casts a ray from v toward +x; edges wholly left of v, or whose y-range misses v.y
            // under min ≤ v.y < max, are skipped, so horizontal edges never count and a shared
            // vertex counts once.
            if (v.x > s.x && v.x > e.x //point x is rightside
                || v.y >= s.y && v.y >= e.y
                || v.y < s.y && v.y < e.y
            ) {
            } else {
                var a: TriPoint //  a.y>=b.y
                var b: TriPoint

                if (s.y > e.y) {
                    a = s
                    b = e
                } else {
                    a = e
                    b = s
                }

                // 向量 ab 与 av 的叉积
                val abx = b.x - a.x
                val aby = b.y - a.y
                val avx = v.x - a.x

                // With a as the upper end, a negative cross product puts v left of the edge, so
                // the ray crosses it; e.g. a=(0,1), b=(0,-1), v=(-1,0) gives -2 and counts.
                if (abx * (v.y - a.y) - aby * avx < 0f) {
                    ++inside
                }
            }
        }






        return (inside % 2 != 0 || on) //inside 奇数 或 on 点在多边形上
    }
}

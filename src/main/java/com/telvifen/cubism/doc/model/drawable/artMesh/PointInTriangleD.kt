/*
 * Describes a point by a triangle's three vertex indices and its barycentric weights, so the same
 * relative spot can be found on any positions array with the same vertex numbering. find scans
 * index triples, computes weights for each triangle with barycentric, and returns the first
 * triangle that contains the point. In non-strict mode it otherwise keeps the triangle whose
 * closest point lies nearest. Positions are read with a stride: x at i * stride and y right after.
 */
package com.telvifen.cubism.doc.model.drawable.artMesh

import com.telvifen.graphics3d.type.GVector2

/**
 * 点の、メッシュの三角形 ([i0], [i1], [i2]) の中での位置（重心座標 [w0], [w1], [w2]、倍精度）。
 * 同じ頂点番号を持つ別の点の配列に当てはめれば、その形の上の対応する点が求まる（[interpolate]）。
 */
class PointInTriangleD(
    val i0: Int, val i1: Int, val i2: Int,
    val w0: Double, val w1: Double, val w2: Double
) {

    /** 三角形の内側（辺の上を含む）にあるとき true */
    val isInside: Boolean
        get() = w0 >= -EPS && w1 >= -EPS && w2 >= -EPS

    /** [positions]（[stride] ごとに x, y）の上の同じ位置を [ret] に入れる */
    fun interpolate(positions: FloatArray, stride: Int, ret: GVector2 = GVector2()): GVector2 {
        // Example: weights (0.5, 0.25, 0.25) on (0,0), (4,0), (0,4) give (1, 1). The sum is taken
        // in double and stored as float, and ret is overwritten and returned.
        val x = w0 * positions[i0 * stride] + w1 * positions[i1 * stride] + w2 * positions[i2 * stride]
        val y = w0 * positions[i0 * stride + 1] + w1 * positions[i1 * stride + 1] + w2 * positions[i2 * stride + 1]
        return ret.set(x.toFloat(), y.toFloat())
    }

    /** [positions] の三角形の上で、この位置にもっとも近い点（三角形の外なら辺の上の点） */
    fun closestPoint(positions: FloatArray, stride: Int): GVector2 {
        val p = interpolate(positions, stride)
        // An inside point maps to itself. Otherwise the point extended outside the triangle is
        // projected onto each edge, and the nearest projection wins.
        if (isInside) return p
        val a = pt(positions, i0, stride)
        val b = pt(positions, i1, stride)
        val c = pt(positions, i2, stride)
        // The list always has three entries, so minByOrNull cannot return null here.
        return listOf(closestOnSegment(p, a, b), closestOnSegment(p, b, c), closestOnSegment(p, c, a)).minByOrNull { it.distance(p) }!!
    }

    override fun toString(): String = "PointInTriangleD($i0, $i1, $i2 / $w0, $w1, $w2)"

    companion object {
        private const val EPS = 1.0e-9

        /**
         * [p] を含む三角形を [positions] と [indices] から探す。無いとき、[strict] なら null、
         * そうでなければもっとも近い三角形（重みは三角形の外に延ばしたもの）。
         */
        fun find(p: GVector2, positions: FloatArray, indices: IntArray, stride: Int, strict: Boolean): PointInTriangleD? {
            var nearest: PointInTriangleD? = null
            var nearestDistance = Double.MAX_VALUE
            // Triangles are tried in index order and the first one containing p wins, so where
            // triangles overlap the earlier one is used.
            for (t in 0 until indices.size / 3) {
                // Degenerate or out-of-range triangles give null and are skipped. If every
                // triangle is skipped, or indices is empty, the result is null.
                val r = barycentric(p, positions, indices[t * 3], indices[t * 3 + 1], indices[t * 3 + 2], stride) ?: continue
                if (r.isInside) return r
                if (!strict) {
                    val d = r.closestPoint(positions, stride).distance(p).toDouble()
                    if (d < nearestDistance) {
                        nearestDistance = d
                        nearest = r
                    }
                }
            }
            return nearest
        }

        /** [p] を含むか、もっとも近い三角形での位置 */
        fun of(p: GVector2, positions: FloatArray, indices: IntArray, stride: Int): PointInTriangleD? =
            find(p, positions, indices, stride, false)

        private fun barycentric(p: GVector2, positions: FloatArray, a: Int, b: Int, c: Int, stride: Int): PointInTriangleD? {
            // The highest index must have both its x and its y inside the array.
            if (maxOf(a, b, c) * stride + 1 >= positions.size) return null
            val ax = positions[a * stride].toDouble(); val ay = positions[a * stride + 1].toDouble()
            val v0x = positions[b * stride] - ax; val v0y = positions[b * stride + 1] - ay
            val v1x = positions[c * stride] - ax; val v1y = positions[c * stride + 1] - ay
            val det = v0x * v1y - v0y * v1x
            // A zero determinant means the three points are collinear, so no weights exist.
            if (det == 0.0) return null
            val dx = p.x - ax
            val dy = p.y - ay
            // Solves p - a = wb * (b - a) + wc * (c - a) by Cramer's rule. Example: a (0,0), b
            // (2,0), c (0,2), p (1, 0.5) gives det 4, wb 0.5, wc 0.25, and a weight of 0.25 for a.
            val wb = (dx * v1y - dy * v1x) / det
            val wc = (v0x * dy - v0y * dx) / det
            return PointInTriangleD(a, b, c, 1.0 - wb - wc, wb, wc)
        }

        private fun pt(positions: FloatArray, i: Int, stride: Int) = GVector2(positions[i * stride], positions[i * stride + 1])

        private fun closestOnSegment(p: GVector2, a: GVector2, b: GVector2): GVector2 {
            val dx = b.x - a.x
            val dy = b.y - a.y
            val len = dx * dx + dy * dy
            // A zero-length segment has both ends at the same point, so a copy of a is returned.
            if (len == 0f) return GVector2(a)
            // The projection parameter is clamped to 0..1 so the result stays between a and b.
            val t = (((p.x - a.x) * dx + (p.y - a.y) * dy) / len).coerceIn(0f, 1f)
            return GVector2(a.x + dx * t, a.y + dy * t)
        }
    }
}

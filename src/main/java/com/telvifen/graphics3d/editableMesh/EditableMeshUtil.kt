/*
 * Provides geometry for the editable 2D mesh: finding triangles closed by its edges, tracing the
 * outline those triangles form, point-in-loop tests, a Delaunay triangulation, and segment tests
 * built on the doubled signed area. collectOutline builds on collectTriangles. Orientation
 * throughout follows signedArea2, where a positive value means a, b, c turn counter-clockwise.
 */
package com.telvifen.graphics3d.editableMesh

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.util.cancel.CancelToken
import kotlin.math.abs
import kotlin.math.max

/**
 * 編集可能メッシュの三角形・外周の計算
 */
object EditableMeshUtil {
    /**
     * 3本の辺で囲まれ、内側に他の頂点がない三角形のインデックス（反時計回り）。
     */
    fun collectTriangles(mesh: GEditableMesh2, cancelToken: CancelToken? = null): IntArray {
        val points = mesh.points
        // Edges with an end outside points are dropped, and the sets merge duplicate edges, so
        // each neighbour appears once.
        val adjacency = HashMap<Int, MutableSet<Int>>()
        for (e in mesh.edges) {
            if (e.index1 !in points.indices || e.index2 !in points.indices) continue
            adjacency.getOrPut(e.index1) { HashSet() }.add(e.index2)
            adjacency.getOrPut(e.index2) { HashSet() }.add(e.index1)
        }
        val result = ArrayList<Int>()
        for ((a, na) in adjacency) {
            // Cancellation is checked once per start vertex; throwIfCancelled throws to abort the
            // whole search.
            cancelToken?.throwIfCancelled()
            for (b in na) {
                // Requiring a < b < c visits each triangle once; for example, edges 0-1, 1-2 and
                // 0-2 yield only (0,1,2), not its permutations.
                if (b <= a) continue
                for (c in adjacency[b] ?: continue) {
                    if (c <= b || c !in na) continue
                    // Only points that lie on some edge, the adjacency keys, can disqualify a
                    // triangle.
                    if (containsOtherPoint(points, a, b, c, adjacency.keys)) continue
                    val area = signedArea2(points[a], points[b], points[c])
                    // Collinear triples are skipped, and the rest are emitted counter-clockwise,
                    // swapping b and c when the area is negative.
                    if (area == 0f) continue
                    if (area > 0) result.addAll(listOf(a, b, c)) else result.addAll(listOf(a, c, b))
                }
            }
        }
        return result.toIntArray()
    }

    /**
     * メッシュの外周（三角形一つだけに属する辺をつないだ輪）。頂点番号の列を輪ごとに返す。
     */
    fun collectOutline(mesh: GEditableMesh2): List<IntArray> {
        val indices = collectTriangles(mesh)
        val count = HashMap<MEdge, Int>()
        for (t in 0 until indices.size / 3) {
            for (k in 0..2) {
                // MEdge orders its two indices, so a side shared by two triangles counts 2
                // whichever direction each triangle runs it.
                val e = MEdge(indices[t * 3 + k], indices[t * 3 + (k + 1) % 3])
                count[e] = (count[e] ?: 0) + 1
            }
        }
        // Sides with a count of 1 belong to a single triangle, and these form the outline.
        val boundary = count.filter { it.value == 1 }.keys
        val next = HashMap<Int, MutableList<Int>>()
        for (e in boundary) {
            next.getOrPut(e.index1) { ArrayList() }.add(e.index2)
            next.getOrPut(e.index2) { ArrayList() }.add(e.index1)
        }
        val used = HashSet<MEdge>()
        val loops = ArrayList<IntArray>()
        for (e in boundary) {
            if (e in used) continue
            val loop = arrayListOf(e.index1)
            used.add(e)
            var prev = e.index1
            var cur = e.index2
            // The walk ends when it returns to the start vertex.
            while (cur != e.index1) {
                loop.add(cur)
                // Takes a neighbour other than the one just left whose edge is still unused; if
                // there is none, the walk stops and the chain gathered so far is added as a loop.
                val n = next[cur]?.firstOrNull { it != prev && MEdge(cur, it) !in used } ?: break
                used.add(MEdge(cur, n))
                prev = cur
                cur = n
            }
            loops.add(loop.toIntArray())
        }
        return loops
    }

    /** 点 (x, y) が頂点番号の輪 loop の内側にあるか */
    fun isInside(points: List<GVector2>, loop: IntArray, x: Float, y: Float): Boolean {
        // Uses even-odd ray casting: each loop side crossed by a ray from (x, y) toward +x flips
        // the result.
        var inside = false
        var j = loop.size - 1
        for (i in loop.indices) {
            val pi = points[loop[i]]
            val pj = points[loop[j]]
            // The strict > at both ends counts a vertex lying exactly at height y for only one of
            // its two sides, and the straddle test keeps pj.y - pi.y nonzero.
            if ((pi.y > y) != (pj.y > y) && x < (pj.x - pi.x) * (y - pi.y) / (pj.y - pi.y) + pi.x) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    /**
     * ドロネー分割（Bowyer-Watson）。三角形ごとの頂点番号を返す。
     */
    fun delaunay(points: List<GVector2>): List<IntArray> {
        val n = points.size
        // Fewer than 3 points give no triangles.
        if (n < 3) return emptyList()
        val minX = points.minOf { it.x }
        val minY = points.minOf { it.y }
        val maxX = points.maxOf { it.x }
        val maxY = points.maxOf { it.y }
        // The larger bounding extent, at least 1 so that coincident points still get a usable
        // super-triangle, is multiplied by 20; points spanning 2 by 1 give a size of 40 around
        // their centre.
        val size = max(max(maxX - minX, maxY - minY), 1f) * 20f
        val cx = (minX + maxX) / 2f
        val cy = (minY + maxY) / 2f
        // 全ての点を含む大きな三角形（番号 n, n+1, n+2）
        val all = ArrayList<GVector2>(points)
        all.add(GVector2(cx - size, cy - size))
        all.add(GVector2(cx + size, cy - size))
        all.add(GVector2(cx, cy + size))
        // Starts from the super-triangle alone, and each point then replaces the triangles whose
        // circumcircle contains it.
        var triangles = mutableListOf(intArrayOf(n, n + 1, n + 2))
        for (i in 0 until n) {
            val p = all[i]
            val bad = triangles.filter { inCircumcircle(all, it, p) }
            val polygon = ArrayList<Pair<Int, Int>>()
            for (t in bad) {
                for (k in 0..2) {
                    val a = t[k]
                    val b = t[(k + 1) % 3]
                    // A side of a bad triangle that no other bad triangle has lies on the hole's
                    // boundary and is joined to the new point.
                    val shared = bad.any { o -> o !== t && o.contains(a) && o.contains(b) }
                    if (!shared) polygon.add(a to b)
                }
            }
            triangles.removeAll(bad)
            for ((a, b) in polygon) {
                triangles.add(intArrayOf(a, b, i))
            }
        }
        // Triangles with a super-triangle corner (index n or above) are dropped first, then
        // near-degenerate ones.
        triangles = triangles.filter { t -> t.all { it < n } }.toMutableList()
        return triangles.filter { abs(signedArea2(points[it[0]], points[it[1]], points[it[2]])) > 1e-9f }
    }

    private fun inCircumcircle(points: List<GVector2>, t: IntArray, p: GVector2): Boolean {
        var a = points[t[0]]
        var b = points[t[1]]
        val c = points[t[2]]
        // Swapping a and b makes the triple counter-clockwise, which the sign test on the
        // determinant relies on.
        if (signedArea2(a, b, c) < 0) {
            val tmp = a
            a = b
            b = tmp
        }
        val ax = (a.x - p.x).toDouble()
        val ay = (a.y - p.y).toDouble()
        val bx = (b.x - p.x).toDouble()
        val by = (b.y - p.y).toDouble()
        val cx = (c.x - p.x).toDouble()
        val cy = (c.y - p.y).toDouble()
        // This is the in-circle determinant with p moved to the origin, computed in doubles; a
        // positive value means p is strictly inside the circle through a, b, c.
        val det = (ax * ax + ay * ay) * (bx * cy - cx * by) -
            (bx * bx + by * by) * (ax * cy - cx * ay) +
            (cx * cx + cy * cy) * (ax * by - bx * ay)
        return det > 0
    }

    /**
     * Twice the signed area, positive when a, b, c run counter-clockwise; for example, (0,0),
     * (1,0), (0,1) gives 1.
     */
    fun signedArea2(a: GVector2, b: GVector2, c: GVector2): Float =
        (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)

    /** 線分 a-b と c-d が互いの内側で交わるか（端で触れるだけなら交わらない） */
    fun crosses(a: GVector2, b: GVector2, c: GVector2, d: GVector2): Boolean =
        signedArea2(a, b, c) * signedArea2(a, b, d) < 0f && signedArea2(c, d, a) * signedArea2(c, d, b) < 0f

    /** A point on no edge (one just added, not yet joined) splits no triangle: only [connected] count. */
    private fun containsOtherPoint(points: List<MPoint2>, a: Int, b: Int, c: Int, connected: Set<Int>): Boolean {
        val pa = points[a]
        val pb = points[b]
        val pc = points[c]
        val area = signedArea2(pa, pb, pc)
        for (i in points.indices) {
            if (i == a || i == b || i == c || i !in connected) continue
            val p = points[i]
            val d1 = signedArea2(pa, pb, p)
            val d2 = signedArea2(pb, pc, p)
            val d3 = signedArea2(pc, pa, p)
            // With strict signs, a point lying on a side or at a corner does not count as inside.
            val inside = if (area > 0) d1 > 0 && d2 > 0 && d3 > 0 else d1 < 0 && d2 < 0 && d3 < 0
            if (inside) return true
        }
        return false
    }
}

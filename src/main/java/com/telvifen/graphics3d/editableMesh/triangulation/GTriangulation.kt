/*
 * Holds the input of a triangulation (indexed points, fixed edges and outline index loops)
 * together with the resulting triangle list, and supplies the geometric helpers that
 * TriangulationBase subclasses use. Callers must call setPoints before addFixedEdge, getPoint,
 * createBoundingSuperTriangle or dump, because reset leaves points null and those paths
 * dereference it with !!. The super triangle built from the point bounds gets negative vertex
 * indices, so its corners can be told apart from input points. getTriangleIndices turns the final
 * triangles back into index triples that refer into the points list.
 */
package com.telvifen.graphics3d.editableMesh.triangulation

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.util.DebugUtil
import com.telvifen.util.log.AppLogger
import kotlin.math.sqrt

class GTriangulation {

    /**
     * Null until setPoints runs; each TriPoint's index equals its position in this list.
     */
    var points: List<TriPoint>? = null
        private set

    var edges: EdgeSet? = null
        private set

    var outlineIndices: List<IntArray>? = null
        private set

    val triangleList = TriangleList()

    /**
     * Runs reset so that edges is a usable empty set from construction on.
     */
    init {
        reset()
    }

    fun dump(message: String) {
        AppLogger.debug("--------------- $message ---------------")
        // Prints the state as call statements, so a logged case can be pasted back as setup code.
        val pointsStr = points!!.joinToString { "p(${it.x}f , ${it.y}f)" }
        println("g.data.setPointList( listOf( $pointsStr ))")
        if (edges != null) {
            println(edges!!.edgeList.joinToString(separator = "\n") { edge -> "g.data.addFixedEdge(%2d,%2d)".format(edge.pointA.index, edge.pointB.index) })
        }
        println("g.data.setOutlineIndexCW( intArrayOf( ${outlineIndices?.joinToString { it.toString() }} ))")
    }

    fun reset() {
        // outlineIndices is not cleared here, so outlines survive a reset.
        points = null // 遅延初期化
        edges = EdgeSet()
        triangleList.clear()
    }

    fun setPoints(vertices: List<GVector2>) {
        points = vertices.mapIndexed { index, it -> TriPoint(it.x, it.y, index) }
    }

    /**
     * Both indices refer into points, so setPoints must come first, and an index out of range
     * throws.
     */
    fun addFixedEdge(index_p0: Int, index_p1: Int) {
        edges!!.add(Edge(getPoint(index_p0), getPoint(index_p1)))
    }

    fun setOutlineIndices(indices: List<IntArray>) {
        outlineIndices = indices
    }

    fun getTriangleIndices(): Array<IntArray> {
        // Rows follow triangleList insertion order; each row holds the vertexA, vertexB and
        // vertexC indices of one triangle.
        val tri_side = Array(triangleList.size) { IntArray(3) }
        var idx = 0
        for (t in triangleList) {
            tri_side[idx][0] = t.vertexA.index
            tri_side[idx][1] = t.vertexB.index
            tri_side[idx][2] = t.vertexC.index
            idx += 1
        }
        return tri_side
    }

    fun getPoint(index: Int): TriPoint = points!![index]

    // ( 三角形分割処理で使う　幅が最大値の三角形 )
    fun createBoundingSuperTriangle(): Triangle {
        var minx = 2.1474836E9f
        var maxx = 0f

        var miny = 2.1474836E9f
        var maxy = 0f

        for (p in points!!) {
            val x = p.x
            val y = p.y

            if (x < minx) minx = x
            if (x > maxx) maxx = x

            if (y < miny) miny = y
            if (y > maxy) maxy = y
        }

        return createSuperTriangle(GVector2(minx, miny), GVector2(maxx, maxy))
    }

    /**
     * The swaps below write into the passed vectors, so the caller's bounds come back ordered
     * min/max.
     */
    fun createSuperTriangle(boundsMin: GVector2, boundsMax: GVector2): Triangle {
        // 右上、左下のx当たりが左下999・右上333だと壊れる。
        if (boundsMax.x < boundsMin.x) {
            val tmp = boundsMin.x
            boundsMin.x = boundsMax.x
            boundsMax.x = tmp
        }
        if (boundsMax.y < boundsMin.y) {
            val tmp = boundsMin.y
            boundsMin.y = boundsMax.y
            boundsMax.y = tmp
        }

        val center = GVector2(
            boundsMin.x + (boundsMax.x - boundsMin.x) / 2f,
            boundsMin.y + (boundsMax.y - boundsMin.y) / 2f
        )

        // Half the box diagonal plus a margin of 1; for bounds (0,0)-(4,2) the center is (2,1) and
        // the radius is sqrt(5)+1, about 3.236.
        val radius = center.distance(boundsMin) + 1f

        // 上記のバウンディングスフィアを包含する正三角形
        // 左下
        val p2x = center.x - sqrt(3f) * radius
        val p2y = center.y - radius

        // 右下
        val p1x = center.x + sqrt(3f) * radius
        val p1y = center.y - radius

        // 上
        val p0x = center.x
        val p0y = center.y + 2 * radius

        // Indices -1, -2 and -3 cannot clash with input indices, which start at 0; the vertices
        // run lower-left, lower-right, top.
        return Triangle(TriPoint(p2x, p2y, -1), TriPoint(p1x, p1y, -2), TriPoint(p0x, p0y, -3))
    }


    /**
     * Removes every listed triangle for which tri.sharesVertex is true, through the iterator so
     * that removal during the loop is allowed.
     */
    fun removeTrianglesSharing(tri: Triangle) {
        val i = triangleList.iterator()
        while (i.hasNext()) {
            if (tri.sharesVertex(i.next())) {
                i.remove()
            }
        }
    }

    fun circumcircle(tri: Triangle): Circle {
        val A = tri.vertexA
        val B = tri.vertexB
        val C = tri.vertexC

        val ax = A.x
        val ay = A.y

        val bx = B.x
        val by = B.y

        val cx = C.x
        val cy = C.y

        // 外接円もしくは外心では それぞれ 3 つの三角形をなすすべての点が外接円の円周から等距離であることを証明できます。

        val D = 2f * ((bx - ax) * (cy - ay) - (by - ay) * (cx - ax))

        // Example: A(0,0), B(2,0), C(0,2) gives D = 8, x0 = 8/8 = 1 and y0 = 8/8 = 1, so the
        // center is (1,1) and the radius is sqrt(2).
        val x0 = ((cy - ay) * (bx * bx - ax * ax + by * by - ay * ay) + (ay - by) * (cx * cx - ax * ax + cy * cy - ay * ay)) / D
        val y0 = ((ax - cx) * (bx * bx - ax * ax + by * by - ay * ay) + (bx - ax) * (cx * cx - ax * ax + cy * cy - ay * ay)) / D

        val center = GVector2(x0, y0)
        val radius = center.distance(A)

        return Circle(center, radius)
    }

    companion object {
        /**
         * Runs once when the companion is first initialized and only logs a warning.
         */
        init {
            if (isVerifyMode()) {
                AppLogger.warn("##################### GTriangulation VERIFY MODE ##################### ")
            }
        }

        fun isVerifyMode(): Boolean = DebugUtil.isLocalDebug()

        @Suppress("KotlinConstantConditions")
        fun isDebugEnabled(): Boolean = false
    }
}

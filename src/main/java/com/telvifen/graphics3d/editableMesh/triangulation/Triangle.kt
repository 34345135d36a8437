/*
 * Represents a triangle of three indexed TriPoint vertices whose sides are built lazily as Edge
 * objects on first access and then reused. Point containment delegates to GeometryUtil with
 * boundary points counting as inside, equality ignores vertex order, and the edge and
 * opposite-vertex lookups match vertices by index in either direction.
 */
package com.telvifen.graphics3d.editableMesh.triangulation

import com.telvifen.graphics3d.type.GVector2

class Triangle(val vertexA: TriPoint, val vertexB: TriPoint, val vertexC: TriPoint) {

    val edgeAB: Edge by lazy {
        Edge(vertexA, vertexB)
    }

    val edgeBC: Edge by lazy {
        Edge(vertexB, vertexC)
    }

    val edgeCA: Edge by lazy {
        Edge(vertexC, vertexA)
    }

    /**
     * Each read of this and of edges builds a new list, though the Edge objects inside edges are
     * the cached lazy ones.
     */
    val vertices: List<TriPoint>
        get() = listOf(vertexA, vertexB, vertexC)


    val edges: List<Edge>
        get() = listOf(edgeAB, edgeBC, edgeCA)

    fun containsPoint(v: GVector2): Boolean {
        return GeometryUtil.isInsideTriangle(vertexA, vertexB, vertexC, v, true)
    }

    /**
     * Plain coordinate mean, e.g. (0,0), (3,0), (0,3) gives (1,1).
     */
    val centroid: GVector2
        get() = GVector2((vertexA.x + vertexB.x + vertexC.x) / 3, (vertexA.y + vertexB.y + vertexC.y) / 3)

    override fun equals(other: Any?): Boolean {
        return try {
            // A null or non-Triangle argument makes the cast throw, which the catch turns into
            // false; the six alternatives are the three rotations and three reflections of the
            // vertex order, so the same vertices in any order are equal.
            val t = other as Triangle
            (vertexA == t.vertexA
                && vertexB == t.vertexB
                && vertexC == t.vertexC
                || vertexA == t.vertexB
                && vertexB == t.vertexC
                && vertexC == t.vertexA
                || vertexA == t.vertexC
                && vertexB == t.vertexA
                && vertexC == t.vertexB
                || vertexA == t.vertexC
                && vertexB == t.vertexB
                && vertexC == t.vertexA
                || vertexA == t.vertexB
                && vertexB == t.vertexA
                && vertexC == t.vertexC
                || vertexA == t.vertexA
                && vertexB == t.vertexC
                && vertexC == t.vertexB)
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * @param edge 与这个三角形有公共边的边
     * @return 不在边上的那个点
     */
    fun getOppositeVertex(edge: Edge): TriPoint? {
        // Matches by vertex index in either direction, so for indices [4,7,9] the edge 9→7 matches
        // BC and returns vertexA; an edge that is not a side of this triangle gives null.
        val e0 = edge.start.index
        val e1 = edge.end.index
        val a = vertexA.index
        val b = vertexB.index
        val c = vertexC.index


        if ((a == e0 && b == e1 ||  // edge == AB
                a == e1 && b == e0)
        ) {
            return vertexC
        }

        if ((b == e0 && c == e1 ||  // edge == BC
                b == e1 && c == e0)
        ) {
            return vertexA
        }

        return if ((c == e0 && a == e1 || c == e1 && a == e0)) {
            vertexB
        } else null
    }

    override fun hashCode(): Int {
        // A constant keeps equal triangles, whose vertex orders may differ, on the same hash code;
        // every triangle falls into one hash bucket.
        return 0
    }


    override fun toString(): String {
        // Indices are padded to width 2 and coordinates printed with %10f in the default locale.
        return String.format(
            "[%2d , %2d , %2d] (%10f,%10f , %10f,%10f, %10f,%10f)",
            vertexA.index, vertexB.index, vertexC.index,
            vertexA.x, vertexA.y, vertexB.x, vertexB.y, vertexC.x, vertexC.y
        )
    }

    fun toIndexString(): String {
        return String.format("[%2d,%2d,%2d]", vertexA.index, vertexB.index, vertexC.index)
    }

    /**
     * @param e Edge to check
     * @return `true` if the triangle has Edge 'e', else `false`
     */
    fun hasEdge(e: Edge): Boolean {
        // Compares indices rather than TriPoint equality and accepts each of the three sides in
        // either direction.
        if (vertexA.index == e.start.index
            && vertexB.index == e.end.index
        ) {
            return true
        }
        if (vertexA.index == e.end.index
            && vertexB.index == e.start.index
        ) {
            return true
        }
        if (vertexB.index == e.start.index
            && vertexC.index == e.end.index
        ) {
            return true
        }
        if (vertexB.index == e.end.index
            && vertexC.index == e.start.index
        ) {
            return true
        }
        if (vertexC.index == e.start.index
            && vertexA.index == e.end.index
        ) {
            return true
        }
        return vertexC.index == e.end.index
            && vertexA.index == e.start.index
    }

    /**
     * Do I share a vertex with the specified triangle?
     *
     * @param t the triangle to check for shared vertices
     * @return `true` if this triangle shares a vertex with the specified
     * triangle, else `false`
     */
    fun sharesVertex(t: Triangle): Boolean {
        // Unlike hasEdge, this compares vertices with TriPoint equality rather than by index.
        return (vertexA == t.vertexA
            || vertexA == t.vertexB
            || vertexA == t.vertexC
            || vertexB == t.vertexA
            || vertexB == t.vertexB
            || vertexB == t.vertexC
            || vertexC == t.vertexA
            || vertexC == t.vertexB
            || vertexC == t.vertexC)
    }

    fun hasVertexIndex(index: Int): Boolean {
        return index == vertexA.index
                ||
                index == vertexB.index
                ||
                index == vertexC.index
    }

    init {
        // Requires vertexA's index to differ from those of vertexB and vertexC; the check runs
        // only when JVM assertions are enabled with -ea.
        assert(vertexA.index != vertexB.index && vertexA.index != vertexC.index)
    }
}

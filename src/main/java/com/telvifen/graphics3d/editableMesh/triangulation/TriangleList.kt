/*
 * Keeps the current triangles in insertion order without duplicates, and answers neighbourhood
 * queries by scanning all of them. Triangles are found by a shared edge or a vertex index, and
 * findConnected spreads breadth-first across shared edges from a start triangle. The add and
 * remove calls log through a counter held in the companion, which every instance shares.
 */
package com.telvifen.graphics3d.editableMesh.triangulation

import com.telvifen.util.log.AppLogger

class TriangleList : Iterable<Triangle> {

    /**
     * A LinkedHashSet drops duplicates by Triangle equality and keeps iteration in insertion
     * order.
     */
    private val triangles: LinkedHashSet<Triangle> = LinkedHashSet()

    val size: Int
        get() = triangles.size

    /**
     * Each distinct edge goes in once, even when two adjacent triangles both contain it.
     */
    fun collectEdges(): EdgeSet {
        val allEdges = EdgeSet()
        for (tri in triangles) {
            val ab = tri.edgeAB
            val bc = tri.edgeBC
            val ca = tri.edgeCA

            if (!allEdges.contains(ab, false)) allEdges.add(ab)
            if (!allEdges.contains(bc, false)) allEdges.add(bc)
            if (!allEdges.contains(ca, false)) allEdges.add(ca)
        }
        return allEdges
    }

    fun clear() = triangles.clear()

    override fun iterator(): MutableIterator<Triangle> = triangles.iterator()

    fun add(triangle: Triangle): Boolean {
        if (GTriangulation.isDebugEnabled()) {
            AppLogger.debug("[%2d] add    : $triangle".format(logCounter++))
        }
        return triangles.add(triangle)
    }

    fun remove(triangle: Triangle): Boolean {
        if (GTriangulation.isDebugEnabled()) {
            AppLogger.debug("[%2d] remove : $triangle".format(logCounter++))
        }
        return triangles.remove(triangle)
    }

    fun contains(triangle: Triangle): Boolean = triangles.contains(triangle)

    /**
     * This is a linear scan over all triangles, made for every edge that findConnected visits.
     */
    fun trianglesWithEdge(edge: Edge): List<Triangle> =
        this.filter { it.hasEdge(edge) }

    fun trianglesWithVertex(index: Int): List<Triangle> =
        this.filter { it.vertexA.index == index || it.vertexB.index == index || it.vertexC.index == index }

    override fun toString(): String = triangles.joinToString { it.toString() }

    fun logTriangles(message: String) {
        AppLogger.debug("$message : ${this.joinToString { it.toIndexString() }}")
    }

    /**
     * Breadth-first search over triangles that share an edge; the start triangle is always the
     * first result, even if it is not in the list.
     */
    fun findConnected(triangle: Triangle): List<Triangle> {
        val result = arrayListOf(triangle)
        val searchStack = arrayListOf(triangle)

        while (searchStack.isNotEmpty()) {
            // Taking from the front makes searchStack act as a queue, which gives the
            // breadth-first order.
            val cur = searchStack.removeFirst()
            for (edge in cur.edges) {
                val nextCandidates = trianglesWithEdge(edge)
                for (candidate in nextCandidates) {
                    // result.contains is a linear list check, so the search grows quadratically
                    // with the number of connected triangles.
                    if (candidate != cur && !result.contains(candidate)) {
                        result.add(candidate)
                        searchStack.add(candidate)
                    }
                }
            }
        }
        return result
    }

    companion object {
        private var logCounter: Int = 0
    }
}

/*
 * Keeps edges in insertion order and allows duplicates; contains scans every edge with
 * Edge.sameAs, so each call is linear in the edge count.
 */
package com.telvifen.graphics3d.editableMesh.triangulation

/**
 * 辺の集まり（追加順を保つ）。
 */
class EdgeSet {

    val edgeList: MutableList<Edge> = ArrayList()

    fun add(edge: Edge) {
        edgeList.add(edge)
    }

    /**
     * 頂点番号が同じ辺を含むか。ordered なら向きも比べる。
     */
    fun contains(edge: Edge, ordered: Boolean): Boolean = edgeList.any { it.sameAs(edge, ordered) }
}

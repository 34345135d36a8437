/*
 * A directed edge between two triangulation points, compared by point index; equality and hashing
 * ignore direction, while sameAs can also require it.
 */
package com.telvifen.graphics3d.editableMesh.triangulation

/**
 * 三角形分割の辺。向きは [start] → [end]。
 */
class Edge(val pointA: TriPoint, val pointB: TriPoint) {
    val start: TriPoint
        get() = pointA

    val end: TriPoint
        get() = pointB

    /** 頂点番号が同じ辺か（ordered なら向きも同じか） */
    fun sameAs(other: Edge, ordered: Boolean): Boolean =
        (pointA.index == other.pointA.index && pointB.index == other.pointB.index) ||
            (!ordered && pointA.index == other.pointB.index && pointB.index == other.pointA.index)

    override fun equals(other: Any?): Boolean = other is Edge && sameAs(other, false)

    /**
     * Hashing the smaller index first keeps the hash consistent with equals, so edges 3→7 and 7→3
     * both hash to 3*31+7 = 100.
     */
    override fun hashCode(): Int = minOf(pointA.index, pointB.index) * 31 + maxOf(pointA.index, pointB.index)

    override fun toString(): String = "Edge(${pointA.index} -> ${pointB.index})"
}

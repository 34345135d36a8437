/*
 * An undirected edge between two point indices, normalised so that index1 <= index2. MEdge(5, 2)
 * and MEdge(2, 5) are equal and hash alike, so lists, sets and maps find an edge from either
 * direction.
 */
package com.telvifen.graphics3d.editableMesh

/**
 * 編集可能メッシュの辺。2つの頂点番号を小さい順に持つ。
 *
 * 等しさと hashCode は頂点番号の組だけで決まり、種類は見ない。
 */
class MEdge(index1: Int, index2: Int, val type: EdgeType = EdgeType.NORMAL) {

    /** 辺の種類 */
    enum class EdgeType {
        /** ユーザーが引いた辺 */
        NORMAL,

        /** 自動の三角形分割で足した辺 */
        AUTO_TRIANGULATION
    }

    val index1: Int = minOf(index1, index2)
    val index2: Int = maxOf(index1, index2)

    fun hasIndex(index: Int): Boolean = index1 == index || index2 == index

    override fun equals(other: Any?): Boolean = other is MEdge && other.index1 == index1 && other.index2 == index2

    override fun hashCode(): Int = index1 * 31 + index2

    override fun toString(): String = "MEdge($index1-$index2 $type)"
}

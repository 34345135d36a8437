/*
 * Orders candidates by the distance from a fixed point to each candidate's ArtMesh, nearest first.
 * compare casts both arguments to RefreshTask.ItemType, so any other element type throws
 * ClassCastException, and compareTo hands each side to distanceOf.
 */
package com.telvifen.cubism.doc.animation.ui

import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.cubism.doc.model.drawable.artMesh.PointInTriangleD
import com.telvifen.graphics3d.type.GVector2

/**
 * 候補を、所属する ArtMesh と点との距離の昇順に並べる比較ルール
 */
class ArtMeshDistanceComparator<T>(
    private val track: ParamCtrlTrackInstance,
    private val point: GVector2
) : Comparator<Any?> {

    override fun compare(
        o1: Any?,
        o2: Any?
    ): Int {
        @Suppress("UNCHECKED_CAST")
        return (o1 as RefreshTask.ItemType).compareTo(o2 as RefreshTask.ItemType)
    }

    /** 二つの候補を距離で比較する */
    private fun RefreshTask.ItemType.compareTo(other: RefreshTask.ItemType): Int {
        return distanceOf(this).compareTo(distanceOf(other))
    }

    /** 候補の所属する ArtMesh と点との距離を求める */
    private fun distanceOf(item: RefreshTask.ItemType): Float {
        // 所属する ArtMesh を取得する
        val artMesh = track.getArtMeshEntity(item.artMeshId)
        // A missing mesh, or a null result from PointInTriangleD.of, gives Float.MAX_VALUE, so
        // such candidates sort after every measured one and tie with each other.
        if (artMesh == null) {
            return Float.MAX_VALUE
        }

        val nearest = PointInTriangleD.of(
            point,
            artMesh.getPositions(),
            artMesh.getIndices(),
            2
        ) ?: return Float.MAX_VALUE

        return nearest
            .closestPoint(artMesh.getPositions(), 2)
            .distance(point)
    }
}

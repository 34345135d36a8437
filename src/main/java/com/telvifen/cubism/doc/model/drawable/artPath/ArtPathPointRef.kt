/*
 * Refers to one art-path control point and the source that owns it. It exposes the point's
 * position in local coordinates and can move the point toward a target by a weight. Equality
 * compares the control-point id and the identity of the source. Refs built from different forms of
 * the same path therefore compare equal.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.doc.selection.IPointRef
import com.telvifen.graphics3d.type.GVector2

/**
 * アートパスの制御点 [sourcePoint] への参照。位置はアートパスのローカル座標。
 */
open class ArtPathPointRef(
    val sourcePoint: CArtPathPoint,
    artPathSource: CArtPathSource?
) : IPointRef {

    /** 制御点を持つアートパス */
    @Suppress("PropertyName")
    val _artPathSource: CArtPathSource? = artPathSource

    @Suppress("PropertyName")
    val _sourcePoint: CArtPathPoint
        get() = sourcePoint

    /**
     * Throws NullPointerException when the ref was built with a null source.
     */
    val source: CArtPathSource
        get() = _artPathSource!!

    val x: Float
        get() = sourcePoint.curvePointPosition.point.x

    val y: Float
        get() = sourcePoint.curvePointPosition.point.y

    /**
     * Returns a new vector, so changing the result does not move the point.
     */
    override val pos: GVector2
        get() = GVector2(sourcePoint.curvePointPosition.point)

    override val owner: CArtPathSource
        get() = source

    /** [model] の上でのキャンバス座標（アートパスを動かすデフォーマで変換する） */
    fun getPosOnCanvas(model: CModel): GVector2? {
        // With no source, or no deformer transform for the source's target, the local position is
        // returned unchanged.
        val transform = _artPathSource?.let { model.getDeformerTransform(it.targetDeformerGuid) } ?: return pos
        return transform.transformLocalToCanvas(pos)
    }

    override fun moveToOnLocal(posOnLocal: GVector2, weight: Float) {
        val p = sourcePoint.curvePointPosition.point
        // This is a linear step toward the target. Weight 1 lands on it and 0.5 goes halfway, so x
        // 10 moving toward 20 with weight 0.5 becomes 15.
        p.x += (posOnLocal.x - p.x) * weight
        p.y += (posOnLocal.y - p.y) * weight
        // The source is notified only after both coordinates are written.
        _artPathSource?.onModified()
    }

    /** 同じアートパスの同じ制御点（番号で比べる）なら等しい */
    override fun equals(other: Any?): Boolean =
        other is ArtPathPointRef && other.sourcePoint.ctrlPtId == sourcePoint.ctrlPtId && other._artPathSource === _artPathSource

    /**
     * Hashes only the id. Refs that are equal share the id, so they also share the hash.
     */
    override fun hashCode(): Int = sourcePoint.ctrlPtId.hashCode()

    override fun toString(): String = "ArtPathPointRef(${sourcePoint.curvePointPosition.point} @ ${_artPathSource?.nameOrIdString})"
}

/*
 * Adds reading and writing in canvas space to a control-point ref. It converts through the
 * deformer transform of the path's target, or through the identity transform when there is no
 * source or no transform for it.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas
import com.telvifen.graphics3d.type.GVector2

/**
 * アートパスの制御点への参照で、キャンバス上の位置も読み書きできるもの（アートパスを動かす
 * デフォーマで変換する）。
 */
class ArtPathPointRefEx(ref: ArtPathPointRef, private val model: CModel) :
    ArtPathPointRef(ref.sourcePoint, ref._artPathSource), IPointRefEx {

    /**
     * The transform is looked up again on each access, so it follows the model's current
     * deformers.
     */
    private val transform: ITransformBetweenLocalAndCanvas
        get() = _artPathSource?.let { model.getDeformerTransform(it.targetDeformerGuid) } ?: ITransformBetweenLocalAndCanvas.identity

    override fun getPosOnCanvas(): GVector2 = transform.transformLocalToCanvas(pos) ?: pos

    override fun moveToOnCanvas(posOnCanvas: GVector2, weight: Float) {
        // If the canvas position cannot be mapped to local space, the point stays where it is.
        val local = transform.transformCanvasToLocal(posOnCanvas) ?: return
        moveToOnLocal(local, weight)
    }
}

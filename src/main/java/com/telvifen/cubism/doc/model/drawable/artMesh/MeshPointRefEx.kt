/*
 * Adds canvas-space access to a vertex reference by converting through the given transform,
 * passing the vertex index along, then reuses the base class's local read and weighted move.
 */
package com.telvifen.cubism.doc.model.drawable.artMesh

import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas
import com.telvifen.graphics3d.type.GVector2

/**
 * アートメッシュの頂点への参照で、キャンバス上の位置も読み書きできるもの（[transform] で変換する）。
 */
class MeshPointRefEx(
    artMesh: CArtMeshSource,
    form: CArtMeshForm,
    index: Int,
    private val transform: ITransformBetweenLocalAndCanvas
) : MeshPointRef(artMesh, form, index), IPointRefEx {

    /** キャンバス上の位置 */
    val position: GVector2
        get() = getPosOnCanvas()

    /**
     * When the transform returns null, the local position is returned unchanged.
     */
    override fun getPosOnCanvas(): GVector2 = transform.transformLocalToCanvas(pos, null, index) ?: pos

    override fun moveToOnCanvas(posOnCanvas: GVector2, weight: Float) {
        // If the canvas position cannot be converted to local space, the move is skipped.
        val local = transform.transformCanvasToLocal(posOnCanvas, null, index) ?: return
        moveToOnLocal(local, weight)
    }
}

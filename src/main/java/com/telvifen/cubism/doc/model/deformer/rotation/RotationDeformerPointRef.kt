/*
 * Lets selection and drag code treat a rotation form's origin as a movable point. Reads return the
 * origin, and moves blend the origin toward a target by weight, then mark the form updated. A
 * canvas move is first mapped to local coordinates through transform, and the move is dropped if
 * that mapping returns null.
 */
package com.telvifen.cubism.doc.model.deformer.rotation

import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas
import com.telvifen.graphics3d.type.GVector2

/**
 * 回転デフォーマのフォームの原点への参照。位置は親のデフォーマのローカル座標で、
 * [transform] でキャンバス座標と行き来する。
 */
class RotationDeformerPointRef(
    val form: CRotationDeformerForm,
    private val transform: ITransformBetweenLocalAndCanvas
) : IPointRefEx {

    override val pos: GVector2
        get() = form.origin

    override val owner: Any
        get() = form.source

    override fun moveToOnLocal(posOnLocal: GVector2, weight: Float) {
        // Weight 1 jumps to the target and 0 leaves the point where it is. For example, originX
        // 10, target 30 and weight 0.5 give 20.
        form.originX += (posOnLocal.x - form.originX) * weight
        form.originY += (posOnLocal.y - form.originY) * weight
        form.setUpdated()
    }

    /**
     * If the transform returns null, the local position is returned as it is.
     */
    override fun getPosOnCanvas(): GVector2 = transform.transformLocalToCanvas(pos) ?: pos

    override fun moveToOnCanvas(posOnCanvas: GVector2, weight: Float) {
        val local = transform.transformCanvasToLocal(posOnCanvas) ?: return
        moveToOnLocal(local, weight)
    }

    /**
     * Equality is by form identity, so two refs to the same form are equal even with different
     * transforms. hashCode matches this by using identityHashCode.
     */
    override fun equals(other: Any?): Boolean = other is RotationDeformerPointRef && other.form === form

    override fun hashCode(): Int = System.identityHashCode(form)

    override fun toString(): String = "RotationDeformerPointRef(${form.origin} @ ${form._source?.nameOrIdString})"
}

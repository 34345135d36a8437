/*
 * Warp keyform data: a flat array of grid point positions, x and y interleaved row by row, plus
 * the base form state. Blending is done as zero followed by weighted adds, so an interpolated form
 * is the weighted sum of its keyforms; isCompatible compares array lengths for this. Forms can be
 * mapped into another deformer's local space or through a VectorTransform. They also hand out
 * point references for editing, either in local coordinates or through the parent's transform to
 * canvas.
 */
package com.telvifen.cubism.doc.model.deformer.warp

import com.telvifen.core.CopyParam
import com.telvifen.core.IBlendable
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.cubism.doc.model.deformer.ACDeformerForm
import com.telvifen.doc.CoordType
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas
import com.telvifen.doc.selection.VectorTransform
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize

/**
 * ワープデフォーマのフォーム: 格子点の位置（x, y を交互に、行ごとに並べる）。
 */
@SerializableClass
class CWarpDeformerForm() : ACDeformerForm() {

    @Serialize
    @get:JvmName("positions_")
    @set:JvmName("positions_")
    var positions: FloatArray = FloatArray(0)

    /**
     * Stores the given array itself, not a copy, so later writes by the caller change this form.
     */
    fun setPositions(positions: FloatArray) {
        this.positions = positions
    }

    /**
     * Binds the form to its source without adding any positions, so positions stay empty.
     */
    constructor(source: CWarpDeformerSource?) : this() {
        _source = source
    }

    override val source: CWarpDeformerSource
        get() = super.source as CWarpDeformerSource

    /** 格子点をすべて [target] のローカル座標に写したフォーム */
    override fun transformCanvasToTargetDeformerLocal(target: ACDeformer): CWarpDeformerForm {
        // The copy keeps the base state. Its positions are then replaced by a fresh array, so this
        // form is left unchanged.
        val dst = copy() as CWarpDeformerForm
        val local = FloatArray(positions.size)
        // Converts positions.size / 2 points, read as x, y pairs.
        target.transformCanvasToLocal(positions, local, positions.size / 2, 0, 2)
        dst.positions = local
        dst.coordType = CoordType.deformerLocal()
        return dst
    }

    /** 格子点（このフォームのローカル座標の位置） */
    override val allPointRef: List<IPointRef>
        get() = (0 until positions.size / 2).map { WarpPointRef(source, it, this) }

    /** 格子点（キャンバス上の位置は親のデフォーマで変換する） */
    override fun getAllPointRefEx(model: CModel): List<IPointRefEx> {
        val transform = model.getDeformerTransform(source.targetDeformerGuid) ?: ITransformBetweenLocalAndCanvas.identity
        return (0 until positions.size / 2).map { DocumentWarpPointRef(source, it, this, transform) }
    }

    /** 格子点を [trans] で変換して [dst] に入れる */
    fun transform(trans: VectorTransform, dst: CWarpDeformerForm) {
        // dst's array is replaced only on a length mismatch, so a dst of matching size keeps its
        // array.
        if (dst.positions.size != positions.size) dst.positions = FloatArray(positions.size)
        trans.transform(positions, dst.positions)
    }

    override fun isCompatible(other: ACForm?): Boolean =
        other is CWarpDeformerForm && other.positions.size == positions.size

    /**
     * Clears in place and keeps the length, so a following blend adds onto zeros of the right
     * size.
     */
    override fun zero(): IBlendable {
        super.zero()
        positions.fill(0f)
        return this
    }

    override fun blend(that: IBlendable, weightOfThat: Float) {
        super.blend(that, weightOfThat)
        val src = (that as CWarpDeformerForm).positions
        // On a length mismatch, the array is replaced by zeros of the new length, and anything
        // accumulated is discarded.
        if (positions.size != src.size) positions = FloatArray(src.size)
        // For example, after zero, blending A with 0.25 and B with 0.75 moves a point at 0 in A
        // and 100 in B to 75.
        for (i in src.indices) positions[i] += src[i] * weightOfThat
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        super.reinit(source, param)
        // The array is copied, so the new form and its source never share positions.
        positions = (source as CWarpDeformerForm).positions.copyOf()
    }
}

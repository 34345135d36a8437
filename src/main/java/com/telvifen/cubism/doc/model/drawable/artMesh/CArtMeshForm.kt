/*
 * Serializable keyform for an art mesh: a flat array of vertex positions with x and y alternating,
 * plus point references built from vertex indices. Blending works by calling zero and then a
 * weighted blend for each form. Two forms are compatible only when their arrays have the same
 * length.
 */
package com.telvifen.cubism.doc.model.drawable.artMesh

import com.telvifen.core.CopyParam
import com.telvifen.core.IBlendable
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.ModelingSelectionState
import com.telvifen.cubism.doc.model.drawable.ACDrawableForm
import com.telvifen.cubism.doc.model.interpolator.KeyformGridSource
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas
import com.telvifen.doc.selection.VectorTransform
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize

/**
 * アートメッシュのフォーム: 頂点の位置（x, y を交互に）。
 */
@SerializableClass
class CArtMeshForm() : ACDrawableForm() {

    @Serialize
    @get:JvmName("positions_")
    @set:JvmName("positions_")
    var positions: FloatArray = FloatArray(0)

    fun getPositions(): FloatArray = positions

    constructor(source: CArtMeshSource?) : this() {
        _source = source
    }

    override val source: CArtMeshSource
        get() = super.source as CArtMeshSource

    /** 頂点を囲む矩形 */
    val boundsRect: GRectF
        get() = GRectF(positions)

    /** [grid] のキーフォームを [parameters] の値で補間する */
    fun interpolate__testImpl(selectionState: ModelingSelectionState?, grid: KeyformGridSource, parameters: CParameterSet) {
        interpolate(grid, parameters)
    }

    /** 頂点（このフォームのローカル座標の位置） */
    override val allPointRef: List<IPointRef>
        get() = (0 until positions.size / 2).map { MeshPointRef(source, this, it) }

    /** 頂点（キャンバス上の位置はアートメッシュを動かすデフォーマで変換する） */
    override fun getAllPointRefEx(model: CModel): List<IPointRefEx> {
        // Uses the same transform choice as CArtMesh: the identity when the target deformer has
        // none.
        val transform = model.getDeformerTransform(source.targetDeformerGuid) ?: ITransformBetweenLocalAndCanvas.identity
        return (0 until positions.size / 2).map { MeshPointRefEx(source, this, it, transform) }
    }

    /** The vertex of this form with the index of the vertex [pointRef] (of any form of the mesh). */
    override fun getCompatiblePointRefEx(pointRef: IPointRef, model: CModel): IPointRefEx? =
        (pointRef as? MeshPointRef)?.let { getAllPointRefEx(model).getOrNull(it.index) } ?: super.getCompatiblePointRefEx(pointRef, model)

    /** 頂点を [trans] で変換して [dst] に入れる */
    fun transform(trans: VectorTransform, dst: CArtMeshForm) {
        // dst is reallocated only when its length differs, so an array of matching length is
        // reused.
        if (dst.positions.size != positions.size) dst.positions = FloatArray(positions.size)
        trans.transform(positions, dst.positions)
    }

    /**
     * Only the array length is compared, so any two art mesh forms with the same vertex count
     * match.
     */
    override fun isCompatible(other: ACForm?): Boolean = other is CArtMeshForm && other.positions.size == positions.size

    override fun zero(): IBlendable {
        super.zero()
        // Clears the positions in place and keeps their length.
        positions.fill(0f)
        return this
    }

    override fun blend(that: IBlendable, weightOfThat: Float) {
        super.blend(that, weightOfThat)
        val src = (that as CArtMeshForm).positions
        // When the lengths differ, positions start over as zeros of the other form's length before
        // the values are added.
        if (positions.size != src.size) positions = FloatArray(src.size)
        // Accumulates weighted values: after zero, weights of 0.25 and 0.75 on x = 10 and x = 20
        // give 17.5.
        for (i in src.indices) positions[i] += src[i] * weightOfThat
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        super.reinit(source, param)
        // A copy is taken, so the two forms never share one array.
        positions = (source as CArtMeshForm).positions.copyOf()
    }
}

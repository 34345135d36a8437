/*
 * Saved settings of a warp deformer: guid, id, keyforms, the grid's column and row counts, and the
 * quad interpolation flag. Each keyform is meant to hold (col+1)×(row+1) points; when the sizes
 * disagree, the runtime mapping and drawing fall back to identity or skip the grid. createInstance
 * builds the runtime CWarpDeformer. setUpdatedFlag bumps the update version and reports the change
 * after the grid shape changes. The handler is created on first read and kept in a transient
 * cache, so it is not saved.
 */
package com.telvifen.cubism.doc.model.deformer.warp

import com.telvifen.core.CopyParam
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.deformer.DeformerHandler
import com.telvifen.cubism.doc.model.id.CDeformerId
import com.telvifen.cubism.doc.model.id.CParameterControllableId
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CParameterControllableGuid

/**
 * ワープデフォーマ: [col] x [row] のセルの格子で子を変形する。
 *
 * キーフォーム（[CWarpDeformerForm]）は (col+1) x (row+1) の格子点を、親のデフォーマの
 * ローカル座標（ルートではキャンバス座標）で持つ。子のローカル座標は格子の上の (0..1, 0..1)。
 */
@SerializableClass
class CWarpDeformerSource() : ACDeformerSource() {

    @Serialize
    override var guid: CDeformerGuid = CDeformerGuid()

    @Serialize
    override var id: CDeformerId = CDeformerId()

    /**
     * The first keyform seeds the runtime deformer's interpolated form.
     */
    @Serialize
    override val keyforms: CArrayList<CWarpDeformerForm> = CArrayList()

    /** 横のセルの数 */
    @Serialize
    var col: Int = DEFAULT_DIV

    /** 縦のセルの数 */
    @Serialize
    var row: Int = DEFAULT_DIV

    /** セルの中を双線形に補間する（false なら二つの三角形で線形に補間する） */
    @Serialize
    var isQuadTransform: Boolean = false

    /**
     * Transient handler cache that starts as null on every new or loaded instance.
     */
    @DontSerialize
    @Transient
    private var _handler: DeformerHandler? = null

    /**
     * Built on first access with a factory that makes a WarpDeformerSelection for the handler,
     * then reused.
     */
    override val handler: DeformerHandler
        get() = _handler ?: DeformerHandler(this) { WarpDeformerSelection(it) }.also { _handler = it }

    /** 格子点の数 */
    val pointCount: Int
        get() = (col + 1) * (row + 1)

    /** 格子の形（分割数や点）が変わったことを記録する。インスタンスは作り直される */
    fun setUpdatedFlag() {
        incrementUpdateVersion()
        onModified()
    }

    override fun createInstance(model: CModel): ACParameterControllable = CWarpDeformer(model, this)

    override fun newGuid(): CParameterControllableGuid = CDeformerGuid()

    /**
     * The cast throws ClassCastException for a guid of any other kind.
     */
    override fun assignGuid(guid: CParameterControllableGuid) {
        this.guid = guid as CDeformerGuid
    }

    /**
     * Only a CDeformerId is accepted, and the cast throws otherwise.
     */
    override fun assignId(id: CParameterControllableId) {
        this.id = id as CDeformerId
    }

    /**
     * Copies the grid shape and interpolation mode only when both sides are warp sources. Keyform
     * positions are not resized here.
     */
    override fun copyBasicSettings(from: ACParameterControllableSource, to: ACParameterControllableSource) {
        super.copyBasicSettings(from, to)
        if (from is CWarpDeformerSource && to is CWarpDeformerSource) {
            to.col = from.col
            to.row = from.row
            to.isQuadTransform = from.isQuadTransform
        }
    }

    override fun deepCopy(param: CopyParam): CWarpDeformerSource = super.deepCopy(param) as CWarpDeformerSource

    companion object {
        /**
         * The default is 5 × 5 cells, which gives 6 × 6 = 36 grid points.
         */
        const val DEFAULT_DIV = 5

        /** セルを双線形に補間するワープデフォーマを書き出せるとき true */
        fun isQuadTransformSupported(version: CETargetVersion.Version): Boolean =
            ACParameterControllableSource.isAtLeast(version, CETargetVersion.Version.CUBISM_4_2)
    }
}

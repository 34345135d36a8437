/*
 * Holds the saved settings of a rotation deformer: its guid, id, keyforms, and the on-canvas sizes
 * of its circle and handle. createInstance builds the runtime CRotationDeformer from this source
 * for a given model. The handler is created on first read and kept in a transient field, so it is
 * never saved and is rebuilt after loading. copyBasicSettings lets the base class copy the shared
 * settings first, then copies the three display values only when both sides are rotation sources.
 */
package com.telvifen.cubism.doc.model.deformer.rotation

import com.telvifen.core.CopyParam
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
 * 回転デフォーマ: 子を原点のまわりに回し、拡大し、反転する。
 *
 * キーフォーム（[CRotationDeformerForm]）は原点（親のデフォーマのローカル座標）・角度・拡大率・
 * 反転を持つ。子のローカル座標は原点を中心とするピクセル単位の座標。
 */
@SerializableClass
class CRotationDeformerSource() : ACDeformerSource() {

    @Serialize
    override var guid: CDeformerGuid = CDeformerGuid()

    @Serialize
    override var id: CDeformerId = CDeformerId()

    @Serialize
    override val keyforms: CArrayList<CRotationDeformerForm> = CArrayList()

    /** 表示の基準の角度（度）。ハンドルの向きだけを変え、子の変形には加わらない */
    @Serialize
    var baseAngle: Float = 0f

    /** キャンバス上の円の半径 */
    @Serialize
    @get:JvmName("circleRadiusOnCanvas_")
    @set:JvmName("circleRadiusOnCanvas_")
    var circleRadiusOnCanvas: Float = DEFAULT_CIRCLE_RADIUS

    fun getCircleRadiusOnCanvas(): Float = circleRadiusOnCanvas

    /** キャンバス上のハンドルの長さ */
    @Serialize
    @get:JvmName("handleLengthOnCanvas_")
    @set:JvmName("handleLengthOnCanvas_")
    var handleLengthOnCanvas: Float = DEFAULT_HANDLE_LENGTH

    /**
     * Explicit getter, kept apart from the renamed property accessor in the same way as
     * getCircleRadiusOnCanvas.
     */
    fun getHandleLengthOnCanvas(): Float = handleLengthOnCanvas

    @DontSerialize
    @Transient
    private var _handler: DeformerHandler? = null

    /**
     * Built on first access with a factory that makes a RotationDeformerSelection for the handler,
     * then reused on every later read.
     */
    override val handler: DeformerHandler
        get() = _handler ?: DeformerHandler(this) { RotationDeformerSelection(it) }.also { _handler = it }

    override fun createInstance(model: CModel): ACParameterControllable = CRotationDeformer(model, this)

    override fun newGuid(): CParameterControllableGuid = CDeformerGuid()

    /**
     * The cast throws ClassCastException for a guid of any other kind, so only deformer guids can
     * be assigned.
     */
    override fun assignGuid(guid: CParameterControllableGuid) {
        this.guid = guid as CDeformerGuid
    }

    /**
     * Same cast rule as assignGuid: only a CDeformerId is accepted.
     */
    override fun assignId(id: CParameterControllableId) {
        this.id = id as CDeformerId
    }

    /**
     * When copying between different source kinds, only the part handled by the base class is
     * copied.
     */
    override fun copyBasicSettings(from: ACParameterControllableSource, to: ACParameterControllableSource) {
        super.copyBasicSettings(from, to)
        if (from is CRotationDeformerSource && to is CRotationDeformerSource) {
            to.baseAngle = from.baseAngle
            to.circleRadiusOnCanvas = from.circleRadiusOnCanvas
            to.handleLengthOnCanvas = from.handleLengthOnCanvas
        }
    }

    /**
     * The base copy is cast back to this type, and the cast throws if the base deepCopy returns
     * another type.
     */
    override fun deepCopy(param: CopyParam): CRotationDeformerSource = super.deepCopy(param) as CRotationDeformerSource

    companion object {
        /**
         * Initial circle radius and handle length for new sources, in the same canvas units as the
         * fields they seed.
         */
        const val DEFAULT_CIRCLE_RADIUS = 140f
        const val DEFAULT_HANDLE_LENGTH = 200f
    }
}

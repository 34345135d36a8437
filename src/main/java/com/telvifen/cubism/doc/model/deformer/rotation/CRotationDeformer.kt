/*
 * Holds the runtime forms of one rotation deformer and maps points through them. interpolatedForm
 * starts as a copy of the source's first keyform. reinitForms rebuilds it and clears the deformed
 * and animation forms. transformDeformer_testImpl turns the pre-deform form into a canvas-space
 * deformedForm under a parent. Both point transforms go through calculatedForm. The
 * point-reference methods expose the single origin point of the current keyform, placed on the
 * canvas with the parent deformer's transform.
 */
package com.telvifen.cubism.doc.model.deformer.rotation

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.cubism.doc.model.deformer.DeformerPoints
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformer
import com.telvifen.cubism.doc.model.id.CDeformerId
import com.telvifen.doc.CoordType
import com.telvifen.doc.selection.DistancedPoint
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CDeformerGuid
import kotlin.math.atan2

/**
 * 回転デフォーマの実行時のインスタンス。
 *
 * 子のローカル座標 p を、いまのフォーム（キャンバス上の原点・角度・拡大率）で
 * origin + R(angle)·scale·reflect(p) に写す。親のデフォーマの下では、原点を親で写し、親による
 * 向きの変化を角度に、親から積み重なった拡大率を拡大率に加える（[transformDeformer_testImpl]）。
 */
class CRotationDeformer : ACDeformer {

    /**
     * Leaves interpolatedForm as a form with no source.
     */
    constructor() : super()

    constructor(model: CModel, source: CRotationDeformerSource) : super(model, source) {
        interpolatedForm = newForm(source)
    }

    override val source: CRotationDeformerSource
        get() = get_source() as CRotationDeformerSource

    override val guid: CDeformerGuid
        get() = source.guid

    override val id: CDeformerId
        get() = source.id

    override var interpolatedForm: CRotationDeformerForm = CRotationDeformerForm()

    /**
     * Null until transformDeformer_testImpl runs, and null again after reinitForms.
     */
    override var deformedForm: CRotationDeformerForm? = null

    override var animatedForm: CRotationDeformerForm? = null

    override var localAnimatedForm: CRotationDeformerForm? = null

    override val calculatedForm: CRotationDeformerForm
        get() = super.calculatedForm as CRotationDeformerForm

    /** デフォーマの編集 */
    val handler get() = source.handler

    override fun setAnimatedForm(form: ACForm?) {
        // A form of another class fails the cast; null clears the form.
        animatedForm = form as CRotationDeformerForm?
    }

    override fun setLocalAnimatedForm(form: ACForm?) {
        localAnimatedForm = form as CRotationDeformerForm?
    }

    /**
     * Rebuilds the interpolated form from the source and drops the derived forms, so none from the
     * old source state stays in use.
     */
    override fun reinitForms() {
        super.reinitForms()
        interpolatedForm = newForm(source)
        deformedForm = null
        animatedForm = null
        localAnimatedForm = null
    }

    private fun newForm(source: CRotationDeformerSource): CRotationDeformerForm {
        // A copy of the first keyform when one exists, otherwise a new form bound to the source;
        // either way it takes the source's coordinate type.
        val form = source.keyforms.firstOrNull()?.copy() as CRotationDeformerForm? ?: CRotationDeformerForm(source)
        form.coordType = source.coordType
        return form
    }

    /**
     * 変形前のフォームを親のデフォーマ [targetDeformer] でキャンバス上に写す: 原点は親で写し、
     * 角度には原点のまわりで親が向きを変える量を、拡大率には親から積み重なった拡大率を加える。
     */
    override fun transformDeformer_testImpl(targetDeformer: ACDeformer) {
        val pre = preDeformForm as CRotationDeformerForm
        val dst = pre.copy() as CRotationDeformerForm
        val origin = pre.origin
        // When the parent cannot map the origin, the local origin is used unchanged.
        val canvasOrigin = targetDeformer.transformLocalToCanvas(origin) ?: origin
        // 原点から上へ少し進んだ点が親でどちらへ写るかで、親による向きの変化を測る
        val step = if (targetDeformer is CWarpDeformer) WARP_STEP else ROTATION_STEP
        val up = targetDeformer.transformLocalToCanvas(GVector2(origin.x, origin.y - step)) ?: GVector2(origin.x, origin.y - step)
        // Under a parent that does not turn, up lies straight above the origin, dirAngle is -90
        // and the angle is unchanged. A parent rotating by 30 degrees in the same sense as angle
        // gives dirAngle -60 and adds 30.
        val dirAngle = Math.toDegrees(atan2((up.y - canvasOrigin.y).toDouble(), (up.x - canvasOrigin.x).toDouble())).toFloat()
        // 上向き (0, -1) の角度は -90 度
        dst.angle = pre.angle + (dirAngle + 90f)
        dst.originX = canvasOrigin.x
        dst.originY = canvasOrigin.y
        // Scales accumulate: a form scale of 2 under a parent whose total scale is 0.5 ends at 1.
        dst.scale = pre.scale * targetDeformer.calculatedTotalScale
        dst.coordType = CoordType.canvas()
        deformedForm = dst
    }

    /**
     * A null result gets a new vector; index is not used.
     */
    override fun transformLocalToCanvas(posOnLocal: GVector2, result: GVector2?, index: Int): GVector2 =
        calculatedForm.transformLocalToParent(posOnLocal, result ?: GVector2())

    /**
     * Null when the calculated form's scale is 0.
     */
    override fun transformCanvasToLocal(posOnCanvas: GVector2, result: GVector2?, index: Int): GVector2? =
        calculatedForm.transformParentToLocal(posOnCanvas, result ?: GVector2())

    /** ローカル座標の点のキャンバス上の位置 */
    fun localToCanvas(posOnLocal: GVector2): GVector2 = transformLocalToCanvas(posOnLocal, null, -1)

    /** いまのキーフォーム（無ければ補間したフォーム）の原点 */
    override fun getAllPointRefEx(): List<IPointRefEx> {
        // The keyform being edited if it is a rotation form, otherwise the interpolated form.
        val form = currentKeyform as? CRotationDeformerForm ?: interpolatedForm
        // Uses the identity transform when the parent deformer has none.
        val transform = model.getDeformerTransform(source.targetDeformerGuid) ?: ITransformBetweenLocalAndCanvas.identity
        return listOf(RotationDeformerPointRef(form, transform))
    }

    override fun getNearestPointRefEx(posOnCanvas: GVector2): DistancedPoint<IPointRefEx>? =
        DeformerPoints.nearest(getAllPointRefEx(), posOnCanvas)

    override fun getPointRefsInRange(posOnCanvas: GVector2, range: Float, ret: List<DistancedPoint<IPointRef>>) {
        DeformerPoints.inRange(getAllPointRefEx(), posOnCanvas, range, ret)
    }

    companion object {
        private const val WARP_STEP = 0.01f
        private const val ROTATION_STEP = 1f
    }
}

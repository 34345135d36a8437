/*
 * Runtime warp deformer built from a CWarpDeformerSource for one model. Its interpolated,
 * deformed, animated and local animated forms are all CWarpDeformerForm, and reinitForms resets
 * them to a fresh copy of the first keyform. Point mapping uses the grid of calculatedForm: local
 * to canvas goes through WarpGridDeformer.warpPoints, and canvas to local goes through
 * CSimpleGrid. Both fall back to identity when the grid size does not match col and row. Point
 * references for editing come from the current keyform, or from the interpolated form when there
 * is none.
 */
package com.telvifen.cubism.doc.model.deformer.warp

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.deformer.ACDeformer
import com.telvifen.cubism.doc.model.deformer.DeformerPoints
import com.telvifen.cubism.doc.model.deformer.warp.bezier.CSimpleGrid
import com.telvifen.cubism.doc.model.id.CDeformerId
import com.telvifen.doc.CoordType
import com.telvifen.doc.selection.DistancedPoint
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CDeformerGuid

/**
 * ワープデフォーマの実行時のインスタンス。
 *
 * 子のローカル座標 (0..1, 0..1) を、いまのフォーム（キャンバス座標の格子点）の上の点に写す
 * （[WarpGridDeformer.warpPoints]: 格子の外は四隅から求めた座標系へつなぐ）。
 */
class CWarpDeformer : ACDeformer {

    /**
     * Leaves interpolatedForm as the empty default form until reinitForms replaces it.
     */
    constructor() : super()

    constructor(model: CModel, source: CWarpDeformerSource) : super(model, source) {
        // Property initializers run before this body, so the empty default form is replaced here
        // with one derived from the source.
        interpolatedForm = newForm(source)
    }

    override val source: CWarpDeformerSource
        get() = get_source() as CWarpDeformerSource

    override val guid: CDeformerGuid
        get() = source.guid

    override val id: CDeformerId
        get() = source.id

    override var interpolatedForm: CWarpDeformerForm = CWarpDeformerForm()

    override var deformedForm: CWarpDeformerForm? = null

    override var animatedForm: CWarpDeformerForm? = null

    override var localAnimatedForm: CWarpDeformerForm? = null

    override val calculatedForm: CWarpDeformerForm
        get() = super.calculatedForm as CWarpDeformerForm

    /**
     * The cast throws ClassCastException for a form of another deformer type. Passing null clears
     * the form.
     */
    override fun setAnimatedForm(form: ACForm?) {
        animatedForm = form as CWarpDeformerForm?
    }

    override fun setLocalAnimatedForm(form: ACForm?) {
        localAnimatedForm = form as CWarpDeformerForm?
    }

    /**
     * The derived forms are cleared so that nothing from an old grid survives, and the
     * interpolated form restarts from the first keyform.
     */
    override fun reinitForms() {
        super.reinitForms()
        interpolatedForm = newForm(source)
        deformedForm = null
        animatedForm = null
        localAnimatedForm = null
    }

    /** 既定のキーフォームの複製（格子点の数をソースに合わせる） */
    private fun newForm(source: CWarpDeformerSource): CWarpDeformerForm {
        val base = source.keyforms.firstOrNull()
        // The copy is cast to a warp form. When there are no keyforms, a new empty form bound to
        // the source is used instead.
        val form = base?.copy() as CWarpDeformerForm? ?: CWarpDeformerForm(source)
        // coordType is taken from the source, not from the copied keyform.
        form.coordType = source.coordType
        return form
    }

    /** 変形前のフォームの格子点を親のデフォーマでキャンバス上に写す */
    override fun transformDeformer_testImpl(targetDeformer: ACDeformer) {
        // The cast throws if preDeformForm is not a warp form. The copy gives dst an array of the
        // right size, which transform then overwrites.
        val pre = preDeformForm as CWarpDeformerForm
        val dst = pre.copy() as CWarpDeformerForm
        pre.transform(targetDeformer.createLocalToCanvasTransform(), dst)
        // Marked as canvas coordinates, since the grid has now been mapped through the target
        // deformer.
        dst.coordType = CoordType.canvas()
        deformedForm = dst
    }

    /** いまの格子点（キャンバス座標）。点の数が分割数と合わなければ null */
    private fun currentGrid(): FloatArray? {
        val positions = calculatedForm.positions
        // For example, col 5 and row 5 need 36 points, so 72 floats. Any other length returns
        // null, and callers then fall back to identity.
        return if (positions.size == source.pointCount * 2) positions else null
    }

    override fun transformLocalToCanvas(posOnLocal: GVector2, result: GVector2?, index: Int): GVector2 {
        val ret = result ?: GVector2()
        // Without a valid grid, the point is returned unchanged.
        val grid = currentGrid() ?: return ret.set(posOnLocal)
        val src = floatArrayOf(posOnLocal.x, posOnLocal.y)
        val dst = FloatArray(2)
        // One-element x, y arrays are used because warpPoints works on packed arrays of points.
        WarpGridDeformer.warpPoints(src, dst, 1, 0, 2, grid, source.col, source.row, source.isQuadTransform)
        return ret.set(dst[0], dst[1])
    }

    override fun transformCanvasToLocal(posOnCanvas: GVector2, result: GVector2?, index: Int): GVector2? {
        val grid = currentGrid() ?: return (result ?: GVector2()).set(posOnCanvas)
        val simpleGrid = CSimpleGrid(source.col, source.row, grid).also { it.isQuad = source.isQuadTransform }
        val work = FloatArray(2)
        // An exact hit inside the grid is tried first, then the extended grid for points outside
        // it. If both fail, the method returns null.
        val local = simpleGrid.get01(posOnCanvas.x, posOnCanvas.y, work)
            ?: simpleGrid.getGridExtend(false).mapPointToCells(posOnCanvas.x, posOnCanvas.y, null, work)
            ?: return null
        return (result ?: GVector2()).set(local[0], local[1])
    }

    /** いまのキーフォーム（無ければ補間したフォーム）の格子点 */
    override fun getAllPointRefEx(): List<IPointRefEx> {
        // Points are read from the keyform being edited when there is one, so moves change that
        // keyform.
        val form = currentKeyform as? CWarpDeformerForm ?: interpolatedForm
        // The target deformer's transform maps local grid points to canvas. When it is missing,
        // identity is used, and the positions are treated as canvas coordinates.
        val transform = model.getDeformerTransform(source.targetDeformerGuid) ?: ITransformBetweenLocalAndCanvas.identity
        // One reference per point, positions.size / 2 in all. For example, 72 floats give 36 refs.
        return (0 until form.positions.size / 2).map { DocumentWarpPointRef(source, it, form, transform) }
    }

    /**
     * Each query rebuilds every point reference, so the cost grows with the grid size.
     */
    override fun getNearestPointRefEx(posOnCanvas: GVector2): DistancedPoint<IPointRefEx>? =
        DeformerPoints.nearest(getAllPointRefEx(), posOnCanvas)

    override fun getPointRefsInRange(posOnCanvas: GVector2, range: Float, ret: List<DistancedPoint<IPointRef>>) {
        DeformerPoints.inRange(getAllPointRefEx(), posOnCanvas, range, ret)
    }
}

/*
 * Runtime drawable of an art path. It owns a mesh container and a renderer, plus a chain of forms.
 * The chain starts with interpolatedForm, built from the keyforms, followed by optional deformed,
 * affected, animated and local animated forms. rebuildForms resets all of them together. Binding
 * points to art meshes writes into an affected form, which is created on first need as a copy of
 * the deformed form or the pre-deform form. Point queries build canvas-space refs from the current
 * keyform, or from the interpolated form, and rank them by squared distance.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.ACDrawable
import com.telvifen.cubism.doc.model.drawable.artMesh.PointInTriangleD
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.setting.BlendCompatibility
import com.telvifen.doc.selection.DistancedPoint
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.graphics3d.component.GMeshContainer
import com.telvifen.graphics3d.component.GMeshRenderer
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.mesh.GMesh2
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CArtPathPointGuid
import com.telvifen.type.CDrawableGuid

/**
 * アートパスの実行時のインスタンス: いまのフォームの制御点を結ぶ曲線に沿って、ブラシで
 * 太さのある線のメッシュを作って描く（[ArtPathAppearance.update]）。
 */
class CArtPath : ACDrawable {

    /**
     * The no-argument constructor adds no components and builds no forms.
     */
    constructor() : super()

    constructor(model: CModel, source: CArtPathSource) : super(model, source) {
        // The source constructor registers the container and renderer, gives the container an
        // empty mesh, and then builds the forms.
        components.addComponent(meshContainer)
        components.addComponent(meshRenderer)
        meshContainer.mesh = GMesh2()
        rebuildForms(source)
    }

    override val source: CArtPathSource
        get() = get_source() as CArtPathSource

    override val guid: CDrawableGuid
        get() = source.guid

    override val id: CDrawableId
        get() = source.id

    /** デフォーマの編集 */
    val handler: ArtPathHandler
        get() = source.handler

    @get:JvmName("meshContainer_")
    val meshContainer: GMeshContainer = GMeshContainer()

    @get:JvmName("meshRenderer_")
    val meshRenderer: GMeshRenderer = GMeshRenderer(GMaterial("ArtPath").also { it.shader = BlendCompatibility.currentShader() })

    fun getMeshRenderer(): GMeshRenderer = meshRenderer

    override var interpolatedForm: CArtPathForm = CArtPathForm()

    override var deformedForm: CArtPathForm? = null

    /** メッシュへの結び付け（[CArtPathPointToArtMeshExtension]）で点を動かしたフォーム */
    override var affectedForm: CArtPathForm? = null

    override var animatedForm: CArtPathForm? = null

    override var localAnimatedForm: CArtPathForm? = null

    override val calculatedForm: CArtPathForm
        get() = super.calculatedForm as CArtPathForm

    override val preDeformForm: CArtPathForm
        get() = super.preDeformForm as CArtPathForm

    override val currentKeyform: CArtPathForm?
        get() = super.currentKeyform as CArtPathForm?

    fun setDeformedForm(form: ACForm?) {
        deformedForm = form as CArtPathForm?
    }

    /** メッシュへの結び付けで点を動かしたフォームを設定する（null で捨てる） */
    fun setPostAffectedForm(form: ACForm?) {
        affectedForm = form as CArtPathForm?
    }

    /** メッシュへの結び付けで点を動かすためのフォーム（無ければ変形の後のフォームの複製） */
    fun preparePostAffectedForm(): CArtPathForm =
        affectedForm ?: ((deformedForm ?: preDeformForm).copy() as CArtPathForm).also { affectedForm = it }

    override fun setAnimatedForm(form: ACForm?) {
        animatedForm = form as CArtPathForm?
    }

    override fun setLocalAnimatedForm(form: ACForm?) {
        localAnimatedForm = form as CArtPathForm?
    }

    override fun reinitForms() {
        super.reinitForms()
        rebuildForms(source)
    }

    private fun rebuildForms(source: CArtPathSource) {
        // Starts from a copy of the first keyform, or from a new form for the source when there
        // are no keyforms. In both cases coordType is taken from the source.
        val form = source.keyforms.firstOrNull()?.copy() as CArtPathForm? ?: CArtPathForm(source)
        form.coordType = source.coordType
        interpolatedForm = form
        // The derived forms are cleared so that results computed from an earlier keyform are not
        // reused.
        deformedForm = null
        affectedForm = null
        animatedForm = null
        localAnimatedForm = null
    }

    /**
     * 制御点 [pointIndex]（[CArtPathPointGuid]）を、結び付けたアートメッシュの上の位置
     * [pointInTriangle]（[CArtPathPointToArtMeshExtension_BindingData]）へ動かす。
     * @return アートメッシュが見つかって動かせたとき true
     */
    fun applyPointInTriangle(model: CModel, pointIndex: Any?, pointInTriangle: Any?): Boolean {
        // Both arguments are Any?. Arguments of the wrong type return false instead of throwing.
        val guid = pointIndex as? CArtPathPointGuid ?: return false
        val data = pointInTriangle as? CArtPathPointToArtMeshExtension_BindingData ?: return false
        val artMesh = model.getArtMesh(data.guid) ?: return false
        // Any exception raised while resolving the position on the mesh becomes false.
        val pos = try {
            data.pointInTriangle.resolve(artMesh)
        } catch (e: Exception) {
            return false
        }
        // The point is matched by ctrlPtId. The affected form has already been created by this
        // point, even when no point matches.
        val point = preparePostAffectedForm().positions.firstOrNull { it.ctrlPtId == guid } ?: return false
        point.curvePointPosition.point.set(pos.x, pos.y)
        return true
    }

    /**
     * 曲線の上の点の番号 [index]（制御点の間を divNum+1 に分けた点の並び）の後ろに点を挿すときの、
     * 制御点の並びでの挿す位置。
     */
    fun getInsertPointIndex(index: Int): Int = index / (source.divNum + 1) + 1

    /** いまのキーフォーム（無ければ補間したフォーム）の制御点 */
    override fun getAllPointRefEx(): List<IPointRefEx> {
        val form = currentKeyform ?: interpolatedForm
        // Makes new refs on every call. They still equal earlier refs to the same point, because
        // equality uses the id and the source.
        return form.positions.map { ArtPathPointRefEx(ArtPathPointRef(it, source), model) }
    }

    override fun getNearestPointRefEx(posOnCanvas: GVector2): DistancedPoint<IPointRefEx>? =
        getAllPointRefEx().map { p ->
            val pos = p.getPosOnCanvas()
            // The distance is squared, so no square root is taken; a point at (3, 4) from a query
            // at (0, 0) gives 25. The result is null when there are no points.
            DistancedPoint(p, pos, (pos.x - posOnCanvas.x) * (pos.x - posOnCanvas.x) + (pos.y - posOnCanvas.y) * (pos.y - posOnCanvas.y))
        }.minByOrNull { it.distanceSq }

    override fun getPointRefsInRange(posOnCanvas: GVector2, range: Float, ret: List<DistancedPoint<IPointRef>>) {
        // ret is declared as List but is appended to, so the caller must pass a list that supports
        // add.
        @Suppress("UNCHECKED_CAST")
        val out = ret as MutableList<DistancedPoint<IPointRef>>
        for (p in getAllPointRefEx()) {
            val pos = p.getPosOnCanvas()
            val d = (pos.x - posOnCanvas.x) * (pos.x - posOnCanvas.x) + (pos.y - posOnCanvas.y) * (pos.y - posOnCanvas.y)
            // The squared distance is compared with range squared. With range 2, points with d up
            // to 4 are kept, the boundary included.
            if (d <= range * range) out.add(DistancedPoint(p, pos, d))
        }
    }

    companion object {
        /** アートパスを書き出せるとき true */
        fun isArtPathSupported(version: CETargetVersion.Version): Boolean =
            ACParameterControllableSource.isAtLeast(version, CETargetVersion.Version.CUBISM_5_0)

        /**
         * Gives the same result as isArtPathSupported.
         */
        fun isSupportedVersion(version: CETargetVersion.Version): Boolean = isArtPathSupported(version)
    }
}

/*
 * Runtime instance of an art mesh in a model. It keeps the chain of forms for the mesh, a mesh
 * container and renderer for drawing, and a Conflicts object for draw order conflicts. rebuild
 * copies the source's first keyform, UVs and indices into a fresh form and GMesh2, clears every
 * derived form and sets the material. It runs when the instance is built, when forms are
 * reinitialised and on recover. Vertex lookups read the current keyform or the interpolated form
 * and convert positions to canvas coordinates with the target deformer's transform.
 */
package com.telvifen.cubism.doc.model.drawable.artMesh

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.ACDrawable
import com.telvifen.cubism.doc.model.drawable.ConflictPolygon
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.setting.BlendCompatibility
import com.telvifen.doc.selection.DistancedPoint
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.IPointRefEx
import com.telvifen.doc.selection.ITransformBetweenLocalAndCanvas
import com.telvifen.graphics3d.component.GMeshContainer
import com.telvifen.graphics3d.component.GMeshRenderer
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.mesh.GMesh2
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CDrawableGuid

/**
 * アートメッシュの実行時のインスタンス: いまのフォームの頂点でメッシュを描く（[meshContainer] の
 * メッシュを [meshRenderer] が描く。頂点は表示の更新で最終的なフォームから写される）。
 */
class CArtMesh : ACDrawable, ConflictPolygon.ConflictPolygonItem {

    constructor() : super()

    constructor(model: CModel, source: CArtMeshSource) : super(model, source) {
        // Unlike the no-argument constructor, this one attaches the mesh components and builds the
        // forms at once.
        components.addComponent(meshContainer)
        components.addComponent(meshRenderer)
        rebuild(source)
    }

    override val source: CArtMeshSource
        get() = get_source() as CArtMeshSource

    override val guid: CDrawableGuid
        get() = source.guid

    override val id: CDrawableId
        get() = source.id

    @get:JvmName("meshContainer_")
    val meshContainer: GMeshContainer = GMeshContainer()

    @get:JvmName("meshRenderer_")
    val meshRenderer: GMeshRenderer = GMeshRenderer(GMaterial("ArtMesh"))

    fun getMeshContainer(): GMeshContainer = meshContainer

    fun getMeshRenderer(): GMeshRenderer = meshRenderer

    /** 作ったとき（作り直したとき）のソースのメッシュの版 */
    private var copiedMeshVersion: Int = 0

    /**
     * Equals the source's mesh version at the last rebuild; if the source now reports a different
     * value, its mesh has changed since then.
     */
    fun getCopiedMeshVersion(): Int = copiedMeshVersion

    override var interpolatedForm: CArtMeshForm = CArtMeshForm()

    override var deformedForm: CArtMeshForm? = null

    override var affectedForm: CArtMeshForm? = null

    override var animatedForm: CArtMeshForm? = null

    override var localAnimatedForm: CArtMeshForm? = null

    override val calculatedForm: CArtMeshForm
        get() = super.calculatedForm as CArtMeshForm

    override val preDeformForm: CArtMeshForm
        get() = super.preDeformForm as CArtMeshForm

    fun setDeformedForm(form: ACForm?) {
        deformedForm = form as CArtMeshForm?
    }

    fun setAffectedForm(form: ACForm?) {
        affectedForm = form as CArtMeshForm?
    }

    override fun setAnimatedForm(form: ACForm?) {
        animatedForm = form as CArtMeshForm?
    }

    override fun setLocalAnimatedForm(form: ACForm?) {
        localAnimatedForm = form as CArtMeshForm?
    }

    /** アフェクタが書き込むフォーム（無ければ変形の後のフォームの複製を作る） */
    fun prepareAffectedForm(): CArtMeshForm =
        affectedForm ?: ((deformedForm ?: preDeformForm).copy() as CArtMeshForm).also { affectedForm = it }

    override fun reinitForms() {
        super.reinitForms()
        rebuild(source)
    }

    /** フォームとメッシュをソースに合わせて作り直す */
    private fun rebuild(source: CArtMeshSource) {
        // Without keyforms, a new form takes a copy of the source's positions.
        val form = source.keyforms.firstOrNull()?.copy() as CArtMeshForm? ?: CArtMeshForm(source).also { it.positions = source.positions.copyOf() }
        form.coordType = source.coordType
        interpolatedForm = form
        // Derived forms are cleared so that none from the old mesh, which may have had another
        // vertex count, survives.
        deformedForm = null
        affectedForm = null
        animatedForm = null
        localAnimatedForm = null

        val mesh = GMesh2()
        // Positions come from the form, while UVs and indices come from the source; indexCount
        // covers the full index array.
        mesh.positions = form.positions.copyOf()
        mesh.uvs = source.uvs.copyOf()
        mesh.indices = source.indices.copyOf()
        mesh.indexCount = source.indices.size
        meshContainer.mesh = mesh
        updateMaterial()
        copiedMeshVersion = source.getMeshVersion()
    }

    /** 合成のしかたとテクスチャを材質に反映する */
    fun updateMaterial() {
        val src = source
        val material = meshRenderer.curMaterial
        // The shader depends on whether the mesh has clip masks, on both compositions, on culling
        // and on the model's render type; it is reset on every call.
        material.shader = BlendCompatibility.getMeshShader(src.clipGuidList.isNotEmpty(), src.colorComposition, src.alphaComposition, src.culling, model.renderType)
        material.mainTexture = src.texture
    }

    /** 壊れた状態から立て直す: ソースの点の数をそろえてから作り直す */
    fun recover() {
        // The source is fixed first so that rebuild reads consistent arrays.
        source.recover()
        rebuild(source)
    }

    /** いまのキーフォーム（無ければ補間したフォーム）の頂点 */
    override fun getAllPointRefEx(): List<IPointRefEx> {
        val form = currentKeyform as? CArtMeshForm ?: interpolatedForm
        // Without a deformer transform the identity is used, so local positions are taken as
        // canvas positions.
        val transform = model.getDeformerTransform(source.targetDeformerGuid) ?: ITransformBetweenLocalAndCanvas.identity
        return (0 until form.positions.size / 2).map { MeshPointRefEx(source, form, it, transform) }
    }

    override fun getNearestPointRefEx(posOnCanvas: GVector2): DistancedPoint<IPointRefEx>? =
        getAllPointRefEx().map { p ->
            val pos = p.getPosOnCanvas()
            // Distances stay squared; with no vertices the result is null.
            DistancedPoint(p, pos, (pos.x - posOnCanvas.x) * (pos.x - posOnCanvas.x) + (pos.y - posOnCanvas.y) * (pos.y - posOnCanvas.y))
        }.minByOrNull { it.distanceSq }

    override fun getPointRefsInRange(posOnCanvas: GVector2, range: Float, ret: List<DistancedPoint<IPointRef>>) {
        @Suppress("UNCHECKED_CAST")
        val out = ret as MutableList<DistancedPoint<IPointRef>>
        for (p in getAllPointRefEx()) {
            val pos = p.getPosOnCanvas()
            val d = (pos.x - posOnCanvas.x) * (pos.x - posOnCanvas.x) + (pos.y - posOnCanvas.y) * (pos.y - posOnCanvas.y)
            // Compared to range squared: a range of 5 keeps points with d up to 25.
            if (d <= range * range) out.add(DistancedPoint(p, pos, d))
        }
    }

    //------------------------------------------------------------
    // conflict polygons
    //------------------------------------------------------------

    private val conflict = ConflictPolygon.Conflicts(this)

    override fun clearConflictPolygon() = conflict.clear()

    /**
     * Runs the full candidate filter, so it costs as much as the first half of update.
     */
    override fun getCalcConflictPolygonCount(): Int = conflict.candidateCount()

    override fun updateConflictPolygon() = conflict.update()

    /** 同じ描画順で重なっている三角形の組（描画の順が定まらないところ） */
    fun getConflictPolygons(): List<FloatArray> = conflict.polygons
}

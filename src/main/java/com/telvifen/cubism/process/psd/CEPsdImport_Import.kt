/*
 * Turns a layered image into model content: each visible, non-empty layer becomes a model image
 * plus a four-corner art mesh, and each folder becomes a part. createModelSource fills a fresh
 * model directly. importLayer and importLayeredImage add to an existing model and record every
 * change in a GroupUndo. importIntoPack either opens a new model or only adds the image as a raw
 * image. Every path that creates meshes goes through buildTree, which walks the layer tree and
 * scales layer coordinates to the canvas with rawToCanvas. Texture binding and raw-image relinking
 * run only after the whole tree is built.
 */
package com.telvifen.cubism.process.psd

import com.telvifen.core.id.IdManager
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.ColorComposition
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.extension.editableMesh.CEditableMeshExtension
import com.telvifen.cubism.doc.model.extension.textureInput.CTextureInputExtension
import com.telvifen.cubism.doc.model.extension.textureInput.CTextureInput_ModelImage
import com.telvifen.cubism.doc.model.id.CDrawableId
import com.telvifen.cubism.doc.model.id.CPartId
import com.telvifen.cubism.doc.model.interpolator.KeyformGridSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.model.texture.LayeredImageWrapper
import com.telvifen.cubism.doc.model.texture.TextureInputUtil
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImageGroup
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.resources.ACLayerEntry
import com.telvifen.cubism.doc.resources.CLayer
import com.telvifen.cubism.doc.resources.CLayerGroup
import com.telvifen.cubism.doc.resources.CLayeredImage
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.graphics.psd.blend.CBlend_LinearDodge
import com.telvifen.graphics.psd.blend.CBlend_Multiply
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.type.CAffine
import com.telvifen.type.CFormGuid
import com.telvifen.type.CLayerGuid
import com.telvifen.undo.GroupUndo
import com.telvifen.util.log.AppLogger
import java.io.File

/**
 * PSD（レイヤー画像）からモデルを作る・モデルに取り込む。
 *
 * 画素を持つ表示中のレイヤーひとつにつきモデル画像をひとつ作り（入力はそのレイヤー）、そのモデル画像を
 * 貼るアートメッシュ（レイヤーの範囲を覆う四角形のメッシュ）を作る。PSD のフォルダはパーツになる。
 */
object CEPsdImport_Import {
    val instance get() = this

    private const val DEFAULT_PART_ID = "Part"
    private const val DEFAULT_ART_MESH_ID = "ArtMesh"

    /**
     * [psd] から新しいモデルを作る（キャンバスは PSD の大きさ）。
     */
    fun createModelSource(psd: CLayeredImage, psdFile: File): CModelSource? {
        // Width and height are clamped to at least 1, so a zero-sized image still yields a canvas.
        // rawToCanvas then returns identity because the image size is not positive.
        val source = CModelSource.create(psdFile.nameWithoutExtension, maxOf(psd.width, 1), maxOf(psd.height, 1))
        source.textureManager.addRawImage(LayeredImageWrapper(psd, System.currentTimeMillis(), psdFile.lastModified(), false))
        val group = CModelImageGroup.create(psdFile.nameWithoutExtension, psd.guid)
        source.textureManager.addModelImageGroup(group)
        val ids = source.handler.createIdRegistry()
        // A null undo makes buildTree and addChild attach parts, images and meshes directly
        // instead of through undo handlers.
        buildTree(source, psd, psd.rootLayer, source.rootPart, group, ids, emptySet(), rawToCanvas(source, psd), null)
        source.textureManager.handler.relinkLinkedRawImages()
        // setup runs only after the whole tree exists. The texture input mode is switched to model
        // images as the very last step.
        source.setup()
        source.textureManager.changeModelTextureInput_toModelImage()
        return source
    }

    /**
     * [psd] のレイヤーをモデル画像として [group] に加え、それを貼るアートメッシュを [psd] の名前の
     * パーツ（ルートの子）に作る。[excludes] のレイヤーは取り込まない。変更は [undo] に加える。
     *
     * @return 作ったアートメッシュ
     */
    fun importLayer(
        source: CModelSource,
        psd: CLayeredImage,
        name: String,
        excludes: Set<CLayerGuid>,
        group: CModelImageGroup,
        ids: IdManager,
        undo: GroupUndo
    ): List<CArtMeshSource> {
        // The part takes the given name and an id made unique within ids from "Part". It is
        // inserted at index 0 of the root's children.
        val part = CPartSource.create(name, source, source.handler.createId(CPartId(DEFAULT_PART_ID), ids))
        undo += source.rootPart.handler.addPartChild(part, 0)
        // Both the child link and the model registration go into undo, so undoing takes the part
        // out of both.
        undo += source.handler.addPartUndo(part)
        val created = ArrayList<CArtMeshSource>()
        // created collects every mesh buildTree makes, including those in nested folders, so the
        // binding pass below reaches all of them.
        buildTree(source, psd, psd.rootLayer, part, group, ids, excludes, rawToCanvas(source, psd), undo, created)
        // Binding waits until every mesh is in the model. The flag passed is true when the texture
        // manager is not in model-image input mode.
        created.forEach { TextureInputUtil.bindArtMesh(it, source, !source.textureManager.isTextureInputModelImageMode) }
        return created
    }

    /**
     * 画像 [layeredImage] をレイヤー画像としてモデルに加え、そのレイヤーのアートメッシュをルートパーツに作る。
     */
    fun importLayeredImage(
        source: CModelSource,
        name: String,
        lastModified: Long,
        layeredImage: CLayeredImage,
        undo: GroupUndo
    ): List<ACParameterControllableSource> {
        undo += source.textureManager.handler.addRawImageUndo(LayeredImageWrapper(layeredImage, System.currentTimeMillis(), lastModified, false))
        // An empty name falls back to the image's own name for the group.
        val group = CModelImageGroup.create(name.ifEmpty { layeredImage.name }, layeredImage.guid)
        undo += source.textureManager.handler.addModelImageGroupUndo(group)
        val created = ArrayList<CArtMeshSource>()
        // flatten = true puts every mesh straight into the root part: folders create no parts, but
        // their layers are still walked.
        buildTree(source, layeredImage, layeredImage.rootLayer, source.rootPart, group, source.handler.createIdRegistry(), emptySet(), rawToCanvas(source, layeredImage), undo, created, flatten = true)
        created.forEach { TextureInputUtil.bindArtMesh(it, source, !source.textureManager.isTextureInputModelImageMode) }
        source.textureManager.handler.relinkLinkedRawImages()
        return created
    }

    /**
     * [pack] の今の文書がモデルなら [psdFile] をその素材画像として加え、そうでなければ新しいモデルとして開く。
     */
    fun importIntoPack(pack: CECompletePack, mainFrameCtrl: CEMainFrameCtrl, psdFile: File) {
        val psd = CLayeredImage.load(psdFile)
        // No current document, or one that is not a modeling document, leads to opening the PSD as
        // a new model.
        val document = pack.currentDoc as? CModelingDocument
        if (document == null) {
            val source = createModelSource(psd, psdFile) ?: return
            CEAppCtrl.getInstance().openModelDocument(psdFile.name, source, null, true, null)
            return
        }
        // In an existing model only the raw image is added here; no parts, model images or meshes
        // are created.
        val undo = document.currentEditMode.beginEdit("Import PSD")
        undo += document.modelSource.textureManager.handler.addRawImageUndo(
            LayeredImageWrapper(psd, System.currentTimeMillis(), psdFile.lastModified(), false)
        )
        // Relinking and the project update are handed to endEdit together with this edit.
        document.currentEditMode.endEdit {
            document.modelSource.textureManager.handler.relinkLinkedRawImages()
            mainFrameCtrl.completePack.updateProject()
        }
    }

    /**
     * [modelImage] を貼る、[canvasRect]（キャンバス座標。省略時はモデル画像の範囲）を覆う四角形の
     * アートメッシュ（キーフォーム一つ）を作る。モデルには加えない。
     *
     * @param uvRect 貼るテクスチャの範囲（0..1。省略時は全体）
     * @param textureRect [uvRect] をモデル画像のピクセルで表したもの（[uvRect] が無いときに使う）
     */
    fun createArtMesh(
        source: CModelSource,
        modelImage: CModelImage,
        uvRect: GRectF? = null,
        textureRect: GRectF? = null,
        canvasRect: GRectF? = null,
        id: CDrawableId? = null
    ): CArtMeshSource {
        // Sizes are clamped to 1 so the pixel-to-UV division below never divides by zero.
        val w = modelImage.width.coerceAtLeast(1).toFloat()
        val h = modelImage.height.coerceAtLeast(1).toFloat()
        // Priority is uvRect, then textureRect divided by the image size, then the whole texture.
        // For example, textureRect (50, 0, 100, 200) on a 200×200 image gives uv (0.25, 0, 0.5,
        // 1).
        val uv = uvRect ?: textureRect?.let { GRectF(it.x / w, it.y / h, it.width / w, it.height / h) } ?: GRectF(0f, 0f, 1f, 1f)
        val positions = if (canvasRect != null) {
            // Corners go top-left, top-right, bottom-right, bottom-left; the uvs and indices below
            // rely on this order.
            floatArrayOf(
                canvasRect.x, canvasRect.y, canvasRect.x + canvasRect.width, canvasRect.y,
                canvasRect.x + canvasRect.width, canvasRect.y + canvasRect.height, canvasRect.x, canvasRect.y + canvasRect.height
            )
        } else {
            // Without canvasRect, the uv rectangle is scaled back to image pixels and mapped
            // through the image's local-to-canvas transform. For example, uv (0, 0, 1, 1) on a
            // 100×50 image maps the local corners (0,0), (100,0), (100,50), (0,50).
            val t = modelImage.localToCanvasTransform
            val local = floatArrayOf(uv.x * w, uv.y * h, (uv.x + uv.width) * w, uv.y * h, (uv.x + uv.width) * w, (uv.y + uv.height) * h, uv.x * w, (uv.y + uv.height) * h)
            FloatArray(8).also { t.transform(local, 0, it, 0, 4) }
        }

        val artMesh = CArtMeshSource()
        artMesh.localName = modelImage.name
        // A given id wins. Otherwise a new id is made from "ArtMesh" without the import's id
        // registry.
        artMesh.assignId(id ?: source.handler.createId(CDrawableId(DEFAULT_ART_MESH_ID)))
        artMesh.positions = positions
        artMesh.uvs = floatArrayOf(uv.x, uv.y, uv.x + uv.width, uv.y, uv.x + uv.width, uv.y + uv.height, uv.x, uv.y + uv.height)
        // Two triangles, 0-1-2 and 0-2-3, split the quad along the diagonal from the first corner
        // to the third.
        artMesh.indices = intArrayOf(0, 1, 2, 0, 2, 3)

        val form = CArtMeshForm(artMesh)
        form.guid = CFormGuid()
        // The keyform gets its own copy of the positions, so changing one array later leaves the
        // other untouched.
        form.positions = positions.copyOf()
        artMesh.keyforms.add(form)
        // The grid holds this single form as its initial keyform.
        artMesh.keyformGridSource = KeyformGridSource().also { it.setInitialKeyform(form.guid) }

        val ext = CTextureInputExtension(artMesh)
        val input = CTextureInput_ModelImage(modelImage)
        input._modelSource = source
        ext.addTextureInput(input)
        // The model-image input is both added and made current, so the mesh samples modelImage
        // from the start.
        ext.setCurrentTextureInputData(input)
        artMesh.addExtension(ext)
        artMesh.addExtension(CEditableMeshExtension(artMesh))
        // setup runs last, after both extensions are attached.
        artMesh.setup(source)
        return artMesh
    }

    //------------------------------------------------------------

    /** レイヤー画像の座標からキャンバスへ（大きさが違えば合わせる） */
    private fun rawToCanvas(source: CModelSource, image: CLayeredImage): CAffine {
        val cw = source.canvas.pixelWidth
        val ch = source.canvas.pixelHeight
        // Returns identity when either size is not positive or the sizes already match.
        if (image.width <= 0 || image.height <= 0 || cw <= 0 || ch <= 0 || (cw == image.width && ch == image.height)) return CAffine()
        // Uses a uniform scale by the smaller ratio, so the whole image fits inside the canvas.
        // For example, a 2000×1000 image on a 1000×1000 canvas gives min(0.5, 1.0) = 0.5.
        val s = minOf(cw.toDouble() / image.width, ch.toDouble() / image.height)
        return CAffine().apply { scale(s, s) }
    }

    /**
     * [group] の子のレイヤーを上から順に取り込む。フォルダはパーツに（[flatten] では同じパーツに）、
     * 画素のある表示中のレイヤーはモデル画像とアートメッシュになる。クリッピングのレイヤーは、
     * その下のクリッピングでないレイヤーのメッシュでクリップする。
     */
    private fun buildTree(
        source: CModelSource,
        psd: CLayeredImage,
        group: CLayerGroup,
        part: CPartSource,
        imageGroup: CModelImageGroup,
        ids: IdManager,
        excludes: Set<CLayerGuid>,
        rawToCanvas: CAffine,
        undo: GroupUndo?,
        created: MutableList<CArtMeshSource> = ArrayList(),
        flatten: Boolean = false
    ) {
        // clipped holds meshes of clipping layers waiting for the next non-clipping layer after
        // them in child order. Each folder level keeps its own list.
        val clipped = ArrayList<CArtMeshSource>()
        for (entry in group.children) {
            // A skipped clipping entry keeps the pending run. A skipped non-clipping entry ends
            // it, leaving the waiting meshes unclipped.
            if (!entry.isVisible || entry.guid in excludes) {
                if (!entry.isClipping) clipped.clear()
                continue
            }
            when (entry) {
                is CLayerGroup -> {
                    // A non-clipping folder ends the pending run, just as a non-clipping layer
                    // would.
                    if (!entry.isClipping) clipped.clear()
                    if (flatten) {
                        // The folder's layers land in the same part; the recursion starts its own
                        // clipping list.
                        buildTree(source, psd, entry, part, imageGroup, ids, excludes, rawToCanvas, undo, created, true)
                        continue
                    }
                    // The part id is drawn from the same ids registry as the mesh ids, so names
                    // stay unique across the whole import.
                    val child = CPartSource.create(entry.name, source, source.handler.createId(CPartId(DEFAULT_PART_ID), ids))
                    addChild(source, part, child, undo)
                    buildTree(source, psd, entry, child, imageGroup, ids, excludes, rawToCanvas, undo, created, false)
                }
                is CLayer -> {
                    // An empty layer creates nothing; if it is not a clipping layer it still ends
                    // the pending run.
                    if (entry.isEmpty) {
                        if (!entry.isClipping) clipped.clear()
                        continue
                    }
                    // One model image per layer, built from that single layer and placed on the
                    // canvas through rawToCanvas.
                    val modelImage = CModelImage.createFromLayers(entry.name, psd, listOf(entry), rawToCanvas)
                    // With undo the image is added through the texture manager's undo; without
                    // undo it goes straight into the group.
                    if (undo != null) {
                        undo += source.textureManager.handler.addModelImageUndo(imageGroup, modelImage)
                    } else {
                        imageGroup.addModelImage(modelImage)
                    }
                    val artMesh = createArtMesh(source, modelImage, id = source.handler.createId(CDrawableId(DEFAULT_ART_MESH_ID), ids))
                    applyLayerAttributes(artMesh, entry)
                    addChild(source, part, artMesh, undo)
                    created.add(artMesh)
                    // For example, children C1 (clipping), C2 (clipping), B (normal): C1 and C2
                    // wait in clipped, then both get B's guid in clipGuidList and the list
                    // empties.
                    if (entry.isClipping) {
                        clipped.add(artMesh)
                    } else {
                        clipped.forEach { it.clipGuidList.add(artMesh.guid) }
                        clipped.clear()
                    }
                }
            }
        }
        // Meshes still pending at the end had no base layer in this folder. They stay unclipped
        // and are only logged.
        if (clipped.isNotEmpty()) AppLogger.info("clipping layers without a base layer : ${clipped.size}")
    }

    /**
     * Without undo the child is attached to the part directly. With undo it is also registered
     * with the model, in the order explained below.
     */
    private fun addChild(source: CModelSource, part: CPartSource, child: ACParameterControllableSource, undo: GroupUndo?) {
        if (undo == null) {
            part.addChild(child)
        } else {
            // Into the part first: undo takes the child out of the part (and so out of the model)
            // only after the model has let go of it.
            undo += part.handler.addPartChild(child, -1)
            undo += source.handler.addObjectUndo(child)
        }
    }

    private fun applyLayerAttributes(artMesh: CArtMeshSource, layer: ACLayerEntry) {
        // Opacity is clamped to 0..1 and written to every keyform; createArtMesh makes exactly
        // one.
        artMesh.keyforms.forEach { it.opacity = layer.opacity.coerceIn(0f, 1f) }
        // Only Multiply and Linear Dodge change the composition (to MULTIPLY and ADD). Any other
        // blend leaves the mesh's default.
        when (layer.blend.getKey()) {
            CBlend_Multiply.keyConstant -> artMesh.colorComposition = ColorComposition.MULTIPLY
            CBlend_LinearDodge.keyConstant -> artMesh.colorComposition = ColorComposition.ADD
        }
    }
}

/*
 * Creates, copies and textures art path brushes for the current modeling document. New IDs and
 * names are checked against every brush and every model object of that document, and both checks
 * throw unless the pack's current document is a CModelingDocument. Brush import runs
 * importDefaultBrushes or importBrush, then applyExportData, then importTexture. importTexture
 * replaces the brush's texture inputs, imports the texture as a layered image into temporary art
 * meshes, takes brush outlines from their model images, then removes those meshes and records the
 * removal in the undo group. applyAtlas and applyTipTexture switch the brush's drawing curve type
 * and return the texture the caller should use.
 */
package unnamed

import app.text.Messages
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.modeling.util.AtlasBuilder
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artPath.BrushOutlineImporter
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathDrawingCurveType
import com.telvifen.cubism.doc.model.drawable.artPath.Line.CArtPathBrush
import com.telvifen.cubism.doc.model.id.CArtPathBrushId
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.resources.CLayeredImage
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.process.psd.CEPsdImport_Import
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.core.CopyParam
import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.serialize.UUSerialize
import com.telvifen.type.CArrayList
import com.telvifen.undo.GroupUndo
import com.telvifen.util.NameUtils
import java.io.File
import jp.lanlanex.util.UtURL
import res.Cubism3_Res

object ArtPathBrushManager {

    /**
     * 空のアートパスブラシ
     */
    fun createBrush(pack: CECompletePack): CArtPathBrush {
        val id = CArtPathBrushId(uniqueId("ArtPathBrush", pack))
        // Scope stays null unless the current view context is a modeling view that has a model.
        val scope = (pack.currentViewContext as? CEViewContext_ModelingView)?.model?.source
        val name = uniqueName(Messages.instance.translate("CUB3-2277"), pack)
        return CArtPathBrush(scope, name, id)
    }

    /**
     * 複製
     */
    fun copyBrush(brush: CArtPathBrush, pack: CECompletePack): CArtPathBrush {
        val copy = brush.deepCopy(CopyParam(CopyParam.CopyMode.DUPLICATE))
        // The new ID starts from the source brush's ID, so a copy of a brush with ID
        // "ArtPathBrush" gets an unused variant of that ID rather than the same one.
        copy.id = CArtPathBrushId(uniqueId(brush.id.idString, pack))
        copy.name = uniqueName(brush.name, pack)
        return copy
    }

    private fun uniqueId(id: String, pack: CECompletePack): String {
        val doc = pack.currentDoc as? CModelingDocument ?: error("illegal state : ${pack.currentDoc}")
        val brushIds = doc.modelSource.artPathBrushesSetting.getBrushes().map { it.id.idString }
        val objectIds = doc.modelSource.allObjects.map { it.id.toString() }
        // Object IDs and brush IDs share one namespace, so a brush ID may not match any model
        // object's ID either.
        val ids = (objectIds + brushIds).toSet()
        return if(!ids.contains(id)) {
            id
        }else{
            // This is reached only when the requested ID is taken; the predicate accepts a
            // candidate only if it is in neither set.
            NameUtils.findUnusedNameSkippingFirst(id) {
                !ids.contains(it)
            }
        }
    }

    private fun uniqueName(name: String, pack: CECompletePack): String {
        val doc = pack.currentDoc as? CModelingDocument ?: error("illegal state : ${pack.currentDoc}")
        val brushNames = doc.modelSource.artPathBrushesSetting.getBrushes().map { it.name }
        // Brush names are compared with the objects' local names, not with their IDs.
        val objectNames = doc.modelSource.allObjects.map { it.localName }
        val names = (objectNames + brushNames).toSet()
        return if(!names.contains(name)) {
            name
        }else{
            NameUtils.findUnusedNameSkippingFirst(name) {
                !names.contains(it)
            }
        }
    }

    //======================================================================================
    // テクスチャ
    //======================================================================================
    fun applyAtlas(brush: CArtPathBrush, images: CArrayList<CWritableImage>): GTexture2D {
        // Throws if AtlasBuilder returns null; otherwise the atlas size and cell UVs go into the
        // sprite data and the cross-section positions go into the texture input.
        val atlasData = AtlasBuilder.build(images)!!
        val atlasTexture = atlasData.atlas
        val atlasSize = atlasData.size
        val atlasCell = atlasData.uvs
        val crossSectionSteps = atlasData.position
        brush.spriteData.setAtlasSizeInfo(atlasSize)
        brush.spriteData.setAtlasUvInfo(atlasCell)
        //spriteinputに設定
        brush.setDrawingCurveType(CArtPathDrawingCurveType.SPRITE)
        brush.textureInput.setPositions(crossSectionSteps)
        return atlasTexture
    }

    /**
     * The caller receives a texture wrapping the given image and decides where to set it; this
     * method only switches the brush to TIP_USE.
     */
    fun applyTipTexture(brush: CArtPathBrush, image: CWritableImage): GTexture2D {
        //設定の変更
        brush.setDrawingCurveType(CArtPathDrawingCurveType.TIP_USE);
        //テクスチャ
        val texture = GTexture2D(CImageResource(image))
        return texture
    }

    /**
     * テクスチャの置き換え
     */
    fun importTexture(brush: CArtPathBrush, texture: GTexture2D, model: CModel, undo: GroupUndo, file: File?) {
        //既存のテクスチャをすべて削除
        brush.textureInputs.toList().forEach { input ->
            brush.removeTextureInput(input)
        }
        //新しくテクスチャをセットする
        brush.textureInput.setTexture(texture)

        // A texture without a source image stops here, after the new texture is already set, so no
        // outlines are imported and no objects are created.
        val srcImage = (texture.getSrcImageResource() ?: return)
        val layeredImage = CLayeredImage(srcImage, file)
        //テクスチャ画像からモデル画像をインポートし、そのオブジェクトからアウトライン形状をインポートする
        val scope = model.source
        // With no file, the import gets an empty name and a timestamp of 0.
        val  objects = CEPsdImport_Import.importLayeredImage(
            scope, file?.nameWithoutExtension ?: "", file?.lastModified() ?: 0L, layeredImage, undo)
        // Every imported object must be a non-null CArtMeshSource or the cast throws; meshes
        // without a model image are skipped.
        objects.map { it!! as CArtMeshSource }.forEach { artMesh ->
            artMesh.textureInputExtension?.modelImageInput?.modelImage?.let { modelImage ->
                BrushOutlineImporter.importOutline(modelImage, brush, scope)
            }
        }
        //モデル画像オブジェクトはもう必要ないので
        undo += scope.handler.removeObjects(objects, model)
        // Icons and model instances are refreshed only after the temporary objects are removed.
        scope.textureManager.handler.updateIcons()
        scope.updateModelInstances()
    }

    fun importDefaultBrushes(pack: CECompletePack, model: CModel, undo: GroupUndo) {
        // Each pair holds a bundled resource path and its translated display name.
        val brushes = CArrayList<Pair<String, String>>()
        brushes.add(Pair("values/brush/water.cabr", Messages.instance.translate("CUB3-2589")))
        brushes.add(Pair("values/brush/pencil.cabr", Messages.instance.translate("CUB3-2590")))
        brushes.forEach { brush ->
            val data = UtURL.getData(Cubism3_Res.loadResource(brush.first))
            val exportData = UUSerialize.deserializeFromBytes(data)!! as CArtPathBrush.BrushExportData
            // The resource path serves as the file, so importTexture names the layered image after
            // it; for example, "values/brush/water.cabr" gives "water".
            importBrush(pack, exportData, model, undo, File(brush.first), brush.second)
        }
    }

    fun importBrush(pack: CECompletePack, data: CArtPathBrush.BrushExportData, model: CModel, undo: GroupUndo, file: File, name: String?): CArtPathBrush? {
        // createBrush supplies a unique ID and a default translated name before the export data is
        // applied.
        val brush = createBrush(pack)
        brush.applyExportData(data)
        // A null name keeps the name in the export data.
        name?.let { brush.name = it }
        // The brush is registered before the texture import, so the undo group records the
        // addition ahead of the removal of the temporary objects.
        undo += Editor_ArtPathBrush.addBrush(brush, model.source.artPathBrushesSetting)
        // The export data must carry a GTexture2D texture, or this line throws.
        val tex = data.texture!! as GTexture2D
        importTexture(brush, tex, model, undo, file)
        return brush
    }

    /**
     * Same steps as importBrush, but for a brush that already exists, so it is neither created nor
     * registered.
     */
    fun applyExportData(brush: CArtPathBrush, data: CArtPathBrush.BrushExportData, model: CModel, undo: GroupUndo, file: File) {
        brush.applyExportData(data)
        val tex = data.texture!! as GTexture2D
        importTexture(brush, tex, model, undo, file)
    }

    /** 書き出しデータを当てたブラシに [texture] を取り込む（[file] は無くてもよい） */
    fun applyExportData(brush: CArtPathBrush, texture: GTexture2D, model: CModel, undo: GroupUndo, file: File?) {
        // This overload does not call brush.applyExportData; it only imports the texture into the
        // brush.
        importTexture(brush, texture, model, undo, file)
    }
}

/*
 * Binds drawables' texture inputs to the model's model images and atlas regions. bindArtMesh picks
 * an art mesh's current input by mode and records a texture state; refreshArtMeshReference then
 * applies that input's texture and UVs. Brushes get atlas-region inputs through the shared
 * findOrCreateRegionInput. Each entry point first points the inputs at the model source, so their
 * lookups resolve against that model.
 */
package com.telvifen.cubism.doc.model.texture

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.TextureState
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathSource
import com.telvifen.cubism.doc.model.drawable.artPath.Line.CArtPathBrush
import com.telvifen.cubism.doc.model.extension.textureInput.CTextureInput_ModelImage
import com.telvifen.cubism.doc.model.extension.textureInput.CTextureInput_TextureAtlasRegion
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.type.CLayeredImageGuid
import com.telvifen.undo.ACUndoable

/**
 * 描画オブジェクトのテクスチャの入力を、モデルのモデル画像・アトラスに結び直す。
 */
object TextureInputUtil {
    /**
     * [image] の、レイヤー画像 [guid] のレイヤーの入力を外す（実行済みの Undo。入力が無ければ null）。
     */
    fun removeLayerInput(image: CModelImage, guid: CLayeredImageGuid): ACUndoable? {
        // Returns null, changing nothing, when the image has no layer-input map or no entry for
        // this guid.
        val map = image.inputFilterEnv.layerInputData ?: return null
        if (map[guid] == null) return null
        val undo = TextureManagerHandler.UndoAddOrRemove_LayerInput(map, guid, null, false)
        // The undo is applied here, before it is returned. The listener resets the image after
        // every later undo or redo, so the model image is rebuilt each time.
        undo.forceRedo()
        undo.addUndoRedoListener { image.reset() }
        image.reset()
        return undo
    }

    /**
     * [artMesh] にいまの入力を貼り直す: テクスチャとテクスチャ座標（頂点の位置から）を作る。
     */
    fun refreshArtMeshReference(artMesh: CArtMeshSource, modelSource: CModelSource) {
        val ext = artMesh.textureInputExtension ?: return
        ext.textureInputs.forEach { it._modelSource = modelSource }
        // The current input wins, and the model-image input is the fallback. With neither input,
        // or with an input that has no texture, the mesh is left as it is.
        val input = ext.currentTextureInputData ?: ext.modelImageInput ?: return
        val texture = input.texture ?: return
        artMesh.texture = texture
        // The chosen input computes the UVs from the mesh's vertex positions.
        artMesh.uvs = input.calcUvs(artMesh.positions)
        artMesh.clearIconCache()
        artMesh.setMeshUpdatedFlag__testImpl()
    }

    /** [artPath] のブラシにいまの入力を貼り直す */
    fun refreshArtPathReference(artPath: CArtPathSource, modelSource: CModelSource) {
        val brush = artPath.brush ?: return
        brush.textureInputs.forEach { it._modelSource = modelSource }
        // Atlas mode is passed as the inverse of the manager's model-image flag.
        artPath.handler.updateTextureState(!modelSource.textureManager.isTextureInputModelImageMode, null)
    }

    /**
     * [artMesh] の入力を、[atlas] が true ならアトラスの領域（置かれていなければモデル画像のまま）、
     * false ならモデル画像にして貼り直す。
     */
    fun bindArtMesh(artMesh: CArtMeshSource, modelSource: CModelSource, atlas: Boolean) {
        val ext = artMesh.textureInputExtension
        if (ext == null) {
            // With no extension or no model image, only the state is set and no reference refresh
            // happens.
            artMesh.textureState = TextureState.NO_TEXTURE_INPUT_EXTENSION_ERROR
            return
        }
        ext.textureInputs.forEach { it._modelSource = modelSource }
        val modelImageInput = ext.modelImageInput
        val modelImage = modelImageInput?.modelImageOrNull
        if (modelImageInput == null || modelImage == null) {
            artMesh.textureState = TextureState.NO_MODEL_IMAGE_ERROR
            return
        }
        if (atlas) {
            // A region exists only when the model image is placed on an atlas. A newly created
            // region is added to the extension's inputs.
            val region = findOrCreateRegionInput(ext.textureInputs, modelSource, modelImage) { ext.addTextureInput(it) }
            if (region != null) {
                ext.setCurrentTextureInputData(region)
                artMesh.textureState = TextureState.TEXTURE_ATLAS
            } else {
                ext.setCurrentTextureInputData(modelImageInput)
                // The fallback keeps the model image on the mesh but marks it with
                // NO_TEXTURE_ATLAS.
                artMesh.textureState = TextureState.NO_TEXTURE_ATLAS
            }
        } else {
            ext.setCurrentTextureInputData(modelImageInput)
            artMesh.textureState = TextureState.MODEL_IMAGE
        }
        refreshArtMeshReference(artMesh, modelSource)
    }

    /** ブラシのモデル画像がアトラスに置かれていれば、その領域の入力を持たせる */
    fun ensureAtlasRegionInput(brush: CArtPathBrush, modelSource: CModelSource) {
        brush.textureInputs.forEach { it._modelSource = modelSource }
        // Uses the first model-image input. A brush without one, or whose model image cannot be
        // found, is left alone.
        val modelImage = brush.textureInputs.firstNotNullOfOrNull { it as? CTextureInput_ModelImage }?.modelImageOrNull ?: return
        findOrCreateRegionInput(brush.textureInputs, modelSource, modelImage) { brush.textureInputs.add(it) }
    }

    private fun findOrCreateRegionInput(
        inputs: List<Any>,
        modelSource: CModelSource,
        modelImage: CModelImage,
        add: (CTextureInput_TextureAtlasRegion) -> Unit
    ): CTextureInput_TextureAtlasRegion? {
        // getAtlasForModelImageGuid returns the first atlas holding the image, so when several
        // atlases hold it, that first one wins.
        val atlas = modelSource.textureManager.getAtlasForModelImageGuid(modelImage.guid) ?: return null
        // An existing region is reused only when both its atlas guid and its model image guid
        // match.
        inputs.filterIsInstance<CTextureInput_TextureAtlasRegion>()
            .firstOrNull { it.textureAtlasGuid == atlas.guid && it.modelImageGuid == modelImage.guid }
            ?.let { return it }
        // 古い領域（別のアトラス）は置き換える
        (inputs as? MutableList<*>)?.removeAll { it is CTextureInput_TextureAtlasRegion && it.modelImageGuid == modelImage.guid }
        // The new region is linked to the model before add places it in the caller's list. For
        // example, an image moved from atlas A to atlas B loses its A region and gains a B region.
        return CTextureInput_TextureAtlasRegion(atlas, modelImage.guid).also {
            it._modelSource = modelSource
            add(it)
        }
    }
}

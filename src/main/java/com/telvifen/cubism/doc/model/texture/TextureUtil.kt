/*
 * Handles two texture operations from the project tree: deleting a layered image after the handler
 * asks the user, and rebuilding model images after their input changes, then the atlases, art
 * meshes and art paths that draw them, all reached through the model source's texture manager.
 */
package com.telvifen.cubism.doc.model.texture

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.type.CModelImageGuid
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.GroupUndo
import com.telvifen.util.DialogResult

/**
 * プロジェクトツリーからのテクスチャの操作。
 */
object TextureUtil {
    /** 操作を作るもの（この object 自身） */
    val factory: TextureUtil get() = this

    /**
     * レイヤー画像 [wrapper] を消す（実行済みの Undo）。使っているモデル画像があれば確かめ、
     * 「はい」ならモデル画像とアトラスの配置も消す。取り消したときは空の Undo。
     */
    fun createRemoveCommand(modelSource: CModelSource, wrapper: LayeredImageWrapper): ACUndoable {
        val handler = modelSource.textureManager.handler
        // The dialog answer picks the result: CANCEL gives an empty group so the caller still gets
        // an undoable, YES passes true and any other answer false to deleteRawImage.
        return when (handler.confirmRawImageDeletion(listOf(wrapper.image.guid))) {
            DialogResult.CANCEL -> GroupUndo("Delete Raw Image")
            DialogResult.YES -> handler.deleteRawImage(wrapper.image.guid, true)
            else -> handler.deleteRawImage(wrapper.image.guid, false)
        }
    }

    /** [guids] のモデル画像を作り直し、それを貼る描画オブジェクトのテクスチャを貼り直す */
    fun refreshImages(modelSource: CModelSource, guids: Set<CModelImageGuid>) {
        val manager = modelSource.textureManager
        // Resetting comes first so that the forced atlas redraw below reads the rebuilt images.
        guids.forEach { manager.getModelImage(it)?.reset() }
        manager.textureAtlases.filter { atlas -> atlas.modelImages.any { it.modelImageGuid in guids } }
            .forEach { it.updateTexture(true, false, null) }
        for (artMesh in manager.handler.getArtMeshesUsingImages(guids)) {
            TextureInputUtil.refreshArtMeshReference(artMesh, modelSource)
        }
        modelSource.allArtPaths.forEach { TextureInputUtil.refreshArtPathReference(it, modelSource) }
    }
}

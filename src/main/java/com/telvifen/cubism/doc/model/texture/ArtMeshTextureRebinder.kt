/*
 * Rebinds a pasted art mesh's texture input to the destination model. It uses atlas regions when
 * that model is not in model-image mode, and model images otherwise.
 */
package com.telvifen.cubism.doc.model.texture

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource

/**
 * 貼り付けたアートメッシュのテクスチャの入力を、貼り付け先のモデルのモデル画像・アトラスに結び直す。
 */
object ArtMeshTextureRebinder {
    fun rebind(artMesh: CArtMeshSource, dstSource: CModelSource) {
        TextureInputUtil.bindArtMesh(artMesh, dstSource, !dstSource.textureManager.isTextureInputModelImageMode)
    }
}

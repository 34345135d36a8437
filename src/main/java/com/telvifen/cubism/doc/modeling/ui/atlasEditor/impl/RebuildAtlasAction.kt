/*
 * Rebuilds every texture atlas in the editor's data model from the layer layout arranged in the
 * editor, then regenerates its output image. For each atlas root it reuses or creates a
 * CTextureAtlas and restores its name. Unless the cached image is locked, it replaces the atlas's
 * model image entries with those of the root's model image layers, each reset with its layer's
 * transform to its parent. Image generation runs as a quiet task on the given ActionCallback.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl

import com.telvifen.cubism.doc.modeling.editor.Editor_Texture
import com.telvifen.type.ArtMeshItem
import com.telvifen.util.async.ActionCallback

internal class RebuildAtlasAction(
    private val dataModel: TAE_DataModel
) : (ActionCallback) -> Unit {
    ///!
    ///! テクスチャアトラスから画像を生成する。
    ///!
    override fun invoke(action: ActionCallback) {
        rebuildAtlases(action)
    }

    /**
     * テクスチャアトラスから画像を生成する。
     */
    fun rebuildAtlases(action: ActionCallback) {
        val dataModel = this.dataModel

        // 元の配置から生成し直す
        for (atlasRoot in dataModel.atlasRoots) {
            // 新しい画像を配置されたモデルイメージから生成
            val atlasRootNode = atlasRoot.rootLayer
            // A root without an atlas gets a new, empty atlas sized from the root, with no
            // automatic insertion. Storing it back means later rebuilds reuse that atlas.
            val editAtlas = atlasRoot.atlas ?:
                            Editor_Texture.createTextureAtlas(dataModel.modelSource,
                                    atlasRoot.atlasName, atlasRoot.width, atlasRoot.height,
                                    Editor_Texture.TextureAtlasAutoInsertType.NONE)
            atlasRoot.atlas = editAtlas

            // 変わるかもしれないので名前も復旧
            atlasRoot.atlas?.name = atlasRoot.atlasName

            // Only an atlas with lockCachedAtlasImage set to true keeps its current entries and
            // image.
            if (atlasRoot.atlas?.lockCachedAtlasImage != true) {
                editAtlas.modelImages.clear()

                for (layerNode in atlasRootNode.children) {
                    val modelImageLocalToAtlasMatrix = ArtMeshItem.toAffine(layerNode.transformToParent)

                    val editLayer = layerNode.layer
                    if (editLayer is TAE__EditLayer_ModelImage) {
                        val modelImageEntry = editLayer.modelImageEntry
                        // 座標変換を変更したCAtlasImageで作り直す
                        modelImageEntry!!.setupWithModelImageLocalToAtlasTransform(
                            modelImageLocalToAtlasMatrix
                        )
                        // 所属しているCAtlasImageを変更
                        modelImageEntry.atlas = editAtlas

                        // アトラスに設定
                        editAtlas.modelImages.add(modelImageEntry)
                    }
                }

                // 出力画像生成
                action.runTaskQuietly(1) {
                    editAtlas.updateTexture(
                        true,
                        dataModel.textureSettings,
                        action
                    )
                }
            }
        }
    }
}

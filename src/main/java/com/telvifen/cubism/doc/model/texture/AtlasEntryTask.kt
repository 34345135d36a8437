/*
 * Task that removes an atlas's placements whose model image guid is null or unknown to the atlas's
 * manager, then redraws the atlas. It reports its name and progress through the constructor's
 * callback.
 */
package com.telvifen.cubism.doc.model.texture

import com.telvifen.cubism.doc.model.texture.textureAtlas.CTextureAtlas
import com.telvifen.util.async.ActionCallback

/**
 * アトラスひとつを、置いたモデル画像から描き直す作業。モデルに無くなったモデル画像の配置は外す。
 */
class AtlasEntryTask(private val atlas: CTextureAtlas, private val callback: ActionCallback) : (ActionCallback) -> Unit {
    /**
     * The invoke argument is not used, since messages go to the callback passed to the
     * constructor.
     */
    override fun invoke(task: ActionCallback) {
        val manager = atlas._textureManager
        // When the atlas has no manager, pruning is skipped and only the redraw runs.
        if (manager != null) {
            atlas.modelImages.removeIf { entry -> entry.modelImageGuid == null || manager.getModelImage(entry.modelImageGuid) == null }
        }
        callback.setMessage(atlas.name)
        atlas.updateTexture(true, true, callback)
    }
}

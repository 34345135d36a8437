/*
 * Runs a full texture atlas refresh for a model source as one named task on an ActionCallback. It
 * regenerates the atlases from the source, verifies the source, and then chooses the model's
 * texture input.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.texture.TextureAtlasUpdater
import com.telvifen.util.async.ActionCallback

internal class UpdateTextureAtlasAction(
    private val source: CModelSource
) : (ActionCallback) -> Unit {


    override fun invoke(action: ActionCallback) {
        runUpdate(action)
    }

    /**
     * 元データから作り直す
     */
    private fun runUpdate(action: ActionCallback) {
        action.runTask(4, "Update TextureAtlas", false) { task ->
            TextureAtlasUpdater.updateTextureAtlases(source)
            task.setTotal(1)
            System.gc()
            task.setTotal(1)
            source.verify(true)
            task.setTotal(1)
            // With at least one atlas the model draws from atlases. With none it falls back to the
            // model images directly.
            if (source.textureManager.textureAtlases.size>0) {
                source.textureManager.changeModelTextureInput_toAtlas()
            } else {
                source.textureManager.changeModelTextureInput_toModelImage()
            }
            task.setTotal(1)
        }
    }
}

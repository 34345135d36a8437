package com.telvifen.cubism.doc.model.texture

import com.telvifen.cubism.doc.model.texture.textureAtlas.CTextureAtlas
import com.telvifen.util.async.ActionCallback

/**
 * Runs the update with the options given at construction and ignores the callback passed at call
 * time.
 */
private class TextureAtlasUpdater constructor(val atlas: CTextureAtlas, val options: ActionCallback) : (ActionCallback) -> Unit {
  override fun invoke(callback : ActionCallback) {
    try
    {
      atlas.updateTexture(true, true, options);
    }
    catch (e: Throwable)
    {
      e.printStackTrace();
    }
  }
}

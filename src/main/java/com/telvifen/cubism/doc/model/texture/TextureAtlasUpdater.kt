/*
 * Regenerates texture atlases from their source model images. An instance works as a callback that
 * updates one atlas with the options it was given, then prints and swallows any Throwable so
 * nothing reaches the caller. The companion function updates every atlas of a model source with
 * null options and lets exceptions propagate.
 */
package com.telvifen.cubism.doc.model.texture

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.texture.textureAtlas.CTextureAtlas
import com.telvifen.util.async.ActionCallback

internal class TextureAtlasUpdater constructor(val atlas: CTextureAtlas, val options: ActionCallback) : (ActionCallback) -> Unit {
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

  companion object {
    /** [source] のテクスチャアトラスをすべて、元のモデル画像から作り直す */
    fun updateTextureAtlases(source: CModelSource) {
      source.textureManager.textureAtlases.forEach { it.updateTexture(true, true, null) }
    }
  }
}

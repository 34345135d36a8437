package com.telvifen.cubism.doc.model.texture

import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage

/**
 * Maps a model image to its name, returned as a CharSequence.
 */
private object ModelImageNameLookup : (CModelImage) -> CharSequence {
  override fun invoke(it: CModelImage): String = it.name
}

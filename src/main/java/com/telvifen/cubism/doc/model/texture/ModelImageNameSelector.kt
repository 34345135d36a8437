package com.telvifen.cubism.doc.model.texture

import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage

/**
 * Maps a model image to its name, the same way ModelImageNameLookup does.
 */
private object ModelImageNameSelector : (CModelImage) -> CharSequence {
  
  override fun invoke(it: CModelImage): String = it.name
  
}

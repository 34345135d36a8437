/*
 * A predicate that matches an atlas model image entry whose GUID equals the given one, compared
 * with `==`, which calls equals.
 */
package com.telvifen.cubism.doc.model.texture

import com.telvifen.cubism.doc.model.texture.textureAtlas.CTextureAtlas
import com.telvifen.type.CModelImageGuid

private class ModelImageGuidMatcher constructor(val guid: CModelImageGuid) : (CTextureAtlas.ModelImageEntry) -> Boolean {
  override fun invoke(entry: CTextureAtlas.ModelImageEntry): Boolean {
    return entry.modelImageGuid == guid;
  }
}

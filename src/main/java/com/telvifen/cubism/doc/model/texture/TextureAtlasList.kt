/*
 * Holds the model's list of texture atlases as a copyable part that appears in the inspector tree.
 * Its tree node comes from TextureAtlasListTreeAccess, and reinit copies the list from another
 * instance.
 */
package com.telvifen.cubism.doc.model.texture

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.model.texture.textureAtlas.CTextureAtlas
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CArrayList

@SerializableClass
class TextureAtlasList : ICopyable, ICTreeAccessible {
  
  
  //---- ★★TextureAtlas (TAMR) ★★ ----

  /**
   * TAMRのリスト.
   * [reinit] 時にコピーする.
   */
  val textureAtlases = CArrayList<CTextureAtlas>()

  override val treeAccess: ListTreeAccess = TextureAtlasListTreeAccess(this)

  override fun reinit(copy: ICopyable, opt: CopyParam) {
    if (copy is TextureAtlasList) {
      // The atlas list is copied from the source, with opt.parent passed along to the list copy.
      textureAtlases.reinit(copy.textureAtlases, opt.parent)

    } else {
      // Any source that is not a TextureAtlasList is rejected with IllegalStateException.
      throw IllegalStateException("reinit type mismatch : $copy")
    }
  }
}

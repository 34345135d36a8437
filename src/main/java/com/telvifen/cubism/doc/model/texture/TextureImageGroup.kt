/*
 * Groups texture images into a serializable list that appears as a translated node in the
 * inspector tree. reinit accepts only another TextureImageGroup and refuses duplication when
 * CTextureImage is among the classes being copied. verify and dispose forward to each child in
 * list order.
 */
package com.telvifen.cubism.doc.model.texture

import app.text.Messages
import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList
import com.telvifen.type.CIcon
import com.telvifen.type.CollectionUtil
import com.telvifen.util.verify.VerifyState

@SerializableClass
@Deprecated(
  "##CUB3-0306"
)
class TextureImageGroup : ICopyable, ICTreeAccessible {
  
  //---- Tree ----
  override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
      override fun getIcon(selector: TreeSelector): CIcon = CIcon.textureIcon()
      
      override fun getText(selector: TreeSelector): String = Messages.translate("CUBI-1706")
      
      // Returns the live children list itself, so the tree shows the current contents.
      override fun getChildren(selector: TreeSelector): List<Any> = children
  }
  
  //---- Serialize ----
  /**
   * Serialize.
   */
  @Serialize
  @Deprecated(
    "##CUB3-0306"
  )
  val children : CArrayList<CTextureImage> = CArrayList()
  
  
  override fun reinit(copy: ICopyable, opt: CopyParam) {
    
    if (copy !is TextureImageGroup) {
      throw IllegalStateException("reinit type mismatch : $copy")
    }
    
    // 複製時の CTextureImage のコピーは未対応
    if ( opt.isDuplicate && opt.classSet.contains(CTextureImage::class.java)) {
      throw UnsupportedOperationException("not implemented : duplication of CLayeredImage")
    }
    
    // Reached only after both checks pass. Fills this group's children from the source group's
    // children.
    CollectionUtil.copyInto(children, copy.children)
  }
  
  
  
  fun verify(strict: Boolean, message: VerifyState = VerifyState()) {
    // Each child checks only that its image resource is set, so strict and message have no effect
    // on the result.
    children.forEach {
      it.verify(strict, message)
    } 
  }
  
  fun dispose(){
    // Each child releases its hold on its image resource, but the children stay in the list.
    children.forEach {
      it.dispose()
    }
  }
}

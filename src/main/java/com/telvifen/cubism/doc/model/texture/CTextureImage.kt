/*
 * Holds a named texture backed by an image resource, which it retains while assigned and releases
 * when replaced or disposed. A GTexture2D is built from that resource the first time it is read.
 * The inspector tree shows the resource and that texture as children.
 */
package com.telvifen.cubism.doc.model.texture

import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.ICImageResourceUser
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CIcon
import com.telvifen.util.verify.VerifyState

@SerializableClass
@Deprecated(
  "##CUB3-0306"
)
class CTextureImage() : ICImageResourceUser, ICTreeAccessible {
  
  @Serialize
  var textureName = "Untitled Texture"
  
  
  @Serialize
  var imageResource: CImageResource? = null
    set(value) {
      // The old resource is released before the new one is retained. Assigning the same resource
      // again releases it and then retains it again.
      field?.releaseResource(this)
      field = value
      field?.retainResource(this, "CTextureImage#imageResource")
    }
  
  
  constructor(name: String) : this() {
    textureName = name
  }
  
  @DontSerialize
  val gTexture2d: GTexture2D by lazy {
    // Built once, on first access. `!!` throws NullPointerException if no resource is set by then,
    // and later changes to the resource or the name are not reflected.
    GTexture2D(imageResource!!).also {
      it.name = textureName
    }
  }
  
  override val treeAccess : ListTreeAccess = object: ListTreeAccess(this){
    override fun getIcon(selector: TreeSelector): CIcon = CIcon.textureIcon()
    override fun getText(selector: TreeSelector): String = this@CTextureImage.toString()
    override fun getChildren(selector: TreeSelector): List<Any> {
      // Reading gTexture2d here means that listing the children creates the texture if it does not
      // exist yet.
      return listOfNotNull(imageResource, gTexture2d)
    }
  }
  
  override fun toString(): String {
    return textureName
  }
  
  fun verify(strict: Boolean, message: VerifyState = VerifyState()) {
    // Checks only that a resource is set, and only when JVM assertions are enabled.
    assert(imageResource != null)
  }
  
  fun dispose() {
    imageResource?.releaseResource(this)
  }
  
  /**
   * Width and height are 0 while no resource is assigned.
   */
  val width: Int
    get() = imageResource?.width ?: 0
  
  val height: Int
    get() = imageResource?.height ?: 0
}

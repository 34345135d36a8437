/*
 * Supplies the inspector tree node for a texture manager: a texture icon, a translated label and
 * four children. Three children are labelled list nodes that wrap the manager's raw images, model
 * image groups and texture atlases. The fourth is the manager's own texture list node.
 */
package com.telvifen.cubism.doc.model.texture

import app.text.Messages
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.List_TreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CIcon

class CTextureManagerTreeAccess(private val manager: CTextureManager) : ListTreeAccess(manager) {
  
  override fun getIcon(selector: TreeSelector): CIcon = CIcon.textureIcon()
  
  override fun getText(selector: TreeSelector): String = Messages.translate("CUB3-0307")
  
  override fun getChildren(selector: TreeSelector): List<Any> {
    // A new list is built on each call from the manager's current collections, always in this
    // fixed order.
    val result = manager.run {
      listOf<ICTreeAccessible>(
        List_TreeAccessible(Messages.translate("CUB3-0308"), rawImages), 
        List_TreeAccessible(Messages.translate("CUB3-0309"), modelImageGroups), 
        List_TreeAccessible(
          Messages.translate("CUB3-0310"), 
          textureAtlases
        ), 
        textureList
      )
    }
      
    return result
  }

}

/*
 * Wraps a raw layered image of a modeling document as a project tree leaf named after the image,
 * with the name read on each call. Its two menu items build their handler only when clicked,
 * passing this wrapper and the tree selector. One selects the model images related to the raw
 * image, the other deletes it.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import app.text.Messages
import com.telvifen.cubism.doc.model.texture.LayeredImageWrapper
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu

/**
 * プロジェクトツリーの元画像のノード: a raw (layered) image of the model, [item].
 */
class PJWrapper_RawImageFileWrapper(
    @HideInInspector val ctrl: CECompletePack,
    @HideInInspector val doc: CModelingDocument,
    @HideInInspector val item: LayeredImageWrapper,
) : ICTreeAccessible {

    /**
     * A plain TreeAccess with no getChildren, so the raw image's layers are not listed under it.
     */
    override val treeAccess = object : TreeAccess(this) {
        override fun getText(selector: TreeSelector): String = item.image.name

        override fun canShowMenu(menu: ContextMenu, selector: TreeSelector): Boolean {
            menu.addItem(CMenuItem(Messages.identity("Select related model images")) { RawImageClickHandler(this@PJWrapper_RawImageFileWrapper, selector).handleEvent(it) })
            menu.addItem(CMenuItem(Messages.identity("Delete")) { RawImageDeleteHandler(this@PJWrapper_RawImageFileWrapper, selector).handleEvent(it) })
            return true
        }
    }

    override fun toString(): String = item.image.name
}

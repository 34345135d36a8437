/*
 * Wraps a model image group as a project tree node. Its children are wrappers of the group's model
 * images, rebuilt on each call. The menu selects the group's art meshes, deletes its model images,
 * or deletes unused image groups.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import app.text.Messages
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImageGroup
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu

/**
 * プロジェクトツリーのモデル画像グループのノード: a group of model images ([modelImageGroup]),
 * with its groups and images under it.
 */
open class PJWrapper_ModelImageGroupWrapper(
    @HideInInspector val ctrl: CECompletePack,
    @HideInInspector val doc: CModelingDocument,
    @HideInInspector val modelImageGroup: CModelImageGroup,
) : ICTreeAccessible {

    override val treeAccess = object : ListTreeAccess(this) {
        override fun getText(selector: TreeSelector): String = modelImageGroup.toString()

        override fun getChildren(selector: TreeSelector): List<*> =
            modelImageGroup.modelImages.map { PJWrapper_ModelImageWrapper(ctrl, doc, it) }

        override fun canShowMenu(menu: ContextMenu, selector: TreeSelector): Boolean {
            val self = this@PJWrapper_ModelImageGroupWrapper
            // The action receives the item it is attached to, so it is added only after the item
            // is built.
            menu.addItem(CMenuItem(Messages.identity("Select art meshes")).also { it.addOnAction(SelectModelImageMeshesAction(self, it)) })
            // toList copies the image list when the menu is filled, so the action works on the
            // images present then, even if the group changes before the click.
            menu.addItem(CMenuItem(Messages.identity("Delete model images"), onAction = ModelImageListAction(self, modelImageGroup.modelImages.toList())))
            menu.addItem(CMenuItem(Messages.identity("Delete unused image groups"), onAction = FilterMultiLayerImagesAction(self, selector)))
            return true
        }
    }

    override fun toString(): String = modelImageGroup.toString()
}

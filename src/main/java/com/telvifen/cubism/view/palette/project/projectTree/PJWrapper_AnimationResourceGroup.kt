/*
 * Wraps a resource group of an animation file as an expandable project tree node. Its children are
 * made by PJWrapper_CAnimationFileContent.wrapEntries, with this group passed as the parent of the
 * new wrappers, so nested groups give nested nodes through the same path. The menu adds a group
 * under this one, renames it, or deletes it.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import app.text.Messages
import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.movie.res.CResourceGroup
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu

/**
 * プロジェクトツリーのリソースグループのノード: a group of resources of an animation file.
 */
open class PJWrapper_AnimationResourceGroup(
    val group: CResourceGroup,
    animFileContent: CAnimationFileContent,
    ctrl: CECompletePack,
    parentGroup: CResourceGroup,
) : APJWrapper_AnimationResourceEntry(group, animFileContent, ctrl, parentGroup) {

    override val treeAccess = object : ListTreeAccess(this) {
        override fun getText(selector: TreeSelector): String = group.name

        // New wrapper objects are made on every call, so child nodes keep no state between calls.
        // An empty group gives an empty list.
        override fun getChildren(selector: TreeSelector): List<*> =
            PJWrapper_CAnimationFileContent.wrapEntries(ctrl, animFileContent, group)

        override fun canShowMenu(menu: ContextMenu, selector: TreeSelector): Boolean {
            menu.addItem(CMenuItem(Messages.identity("Add group"), onAction = AddGroupAction(group, animFileContent, selector)))
            menu.addItem(CMenuItem(Messages.identity("Rename"), onAction = RenameGroupAction(selector, animFileContent, group)))
            // Delete gets this wrapper itself as the entry to work on, together with the pack,
            // content and selector.
            menu.addItem(CMenuItem(Messages.identity("Delete"),
                onAction = DeleteEntriesAction(this@PJWrapper_AnimationResourceGroup, ctrl, animFileContent, selector)))
            return true
        }
    }

    override fun toString(): String = group.name
}

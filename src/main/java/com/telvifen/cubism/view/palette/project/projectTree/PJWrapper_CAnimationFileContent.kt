/*
 * Forms the top node of an animation file in the project tree. Its children are the file's scene
 * documents followed by wrappers for the entries of the resource manager's root group. The
 * companion's wrapEntries is the one place here that turns group children into group or resource
 * nodes, and the group node reuses it for deeper levels. The menu saves the file, reveals it in
 * its folder, or adds a group at the root.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import app.text.Messages
import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.movie.res.CResourceData
import com.telvifen.cubism.doc.animation.movie.res.CResourceGroup
import com.telvifen.cubism.doc.animation.movie.res.ACResourceEntry
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu

/**
 * プロジェクトツリーのアニメーションファイルのノード: an animation file, with its scenes and its
 * resources (in their groups) under it.
 */
open class PJWrapper_CAnimationFileContent(
    @HideInInspector val ctrl: CECompletePack,
    @HideInInspector val animFileContent: CAnimationFileContent,
) : ICTreeAccessible {

    override val treeAccess = object : ListTreeAccess(this) {
        // A trailing " *" marks unsaved changes. The text is rebuilt on each call, so it follows
        // isModified.
        override fun getText(selector: TreeSelector): String =
            animFileContent.toString() + if (animFileContent.isModified) " *" else ""

        override fun getChildren(selector: TreeSelector): List<*> {
            val root = animFileContent.animation.resourceManager.rootGroup
            // Scenes come first, then the root's entries. Scene documents are listed as they are,
            // not wrapped.
            return animFileContent.sceneDocs + wrapEntries(ctrl, animFileContent, root)
        }

        override fun canShowMenu(menu: ContextMenu, selector: TreeSelector): Boolean {
            menu.addItem(CMenuItem(Messages.identity("Save"), onAction = SaveContentAction(this@PJWrapper_CAnimationFileContent, selector)))
            menu.addItem(CMenuItem(Messages.identity("Show in folder"), onAction = ShowInFolderAction(this@PJWrapper_CAnimationFileContent)))
            menu.addItem(CMenuItem(Messages.identity("Add group"),
                onAction = AddGroupAction(animFileContent.animation.resourceManager.rootGroup, animFileContent, selector)))
            return true
        }
    }

    override fun toString(): String = animFileContent.toString()

    /**
     * wrapEntries keeps the order of group.children and drops any entry that is neither a
     * CResourceGroup nor a CResourceData, so such entries never appear in the tree.
     */
    companion object {
        /** The wrappers of the entries of [group]. */
        fun wrapEntries(ctrl: CECompletePack, content: CAnimationFileContent, group: CResourceGroup): List<Any> =
            group.children.mapNotNull { e: ACResourceEntry ->
                when (e) {
                    is CResourceGroup -> PJWrapper_AnimationResourceGroup(e, content, ctrl, group)
                    is CResourceData -> PJWrapper_AnimationResource(e, content, ctrl, group)
                    else -> null
                }
            }
    }
}

/*
 * Wraps one resource data entry of an animation file as a leaf node of the project tree. Its text
 * and icon are read from the resource reference on each call, so they follow renames without
 * rebuilding the node. The context menu builds actions that each receive this wrapper, the
 * animation file content and, where needed, the controller pack or the tree selector. The data
 * entry, content, pack and parent group are also handed to the base entry class.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import app.text.Messages
import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.movie.res.CResourceData
import com.telvifen.cubism.doc.animation.movie.res.CResourceGroup
import com.telvifen.cubism.doc.animation.movie.track.resource.ICResourceRef
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CIcon
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu

/**
 * プロジェクトツリーのリソースのノード: a resource of an animation file (a model, a sound, ...).
 */
class PJWrapper_AnimationResource(
    val resourceData: CResourceData,
    animFileContent: CAnimationFileContent,
    ctrl: CECompletePack,
    parentGroup: CResourceGroup,
) : APJWrapper_AnimationResourceEntry(resourceData, animFileContent, ctrl, parentGroup) {

    /** The resource itself. */
    val resourceRef: ICResourceRef<*>
        get() = resourceData.resourceRef

    /**
     * The group node uses ListTreeAccess, while this one uses a plain TreeAccess and defines no
     * getChildren.
     */
    override val treeAccess = object : TreeAccess(this) {
        override fun getText(selector: TreeSelector): String = resourceRef.name

        override fun getIcon(selector: TreeSelector): CIcon = resourceRef.icon

        // Adds six items each time the menu is shown and returns true. Open and Delete build their
        // action objects when the menu is filled. The three lambda items build theirs only when
        // clicked.
        override fun canShowMenu(menu: ContextMenu, selector: TreeSelector): Boolean {
            val self = this@PJWrapper_AnimationResource
            menu.addItem(CMenuItem(Messages.identity("Open"), onAction = OpenResourceAction(ctrl, animFileContent, self)))
            menu.addItem(CMenuItem(Messages.identity("Add to timeline")) { AddResourceToTimelineAction(ctrl, animFileContent, self).handleEvent(it) })
            menu.addItem(CMenuItem(Messages.identity("Remove from timeline")) { RemoveResourceFromTimelineAction(ctrl, animFileContent, self).handleEvent(it) })
            menu.addItem(CMenuItem(Messages.identity("Rename")) { RenameResourceAction(self, animFileContent, selector).handleEvent(it) })
            // This item gets no action here. ProjectTreeActions.setupResourceMenuItem configures
            // it with this wrapper.
            menu.addItem(CMenuItem(Messages.identity("Show in folder")).also { ProjectTreeActions.setupResourceMenuItem(it, self) })
            menu.addItem(CMenuItem(Messages.identity("Delete"), onAction = SelectedEntriesAction(self, ctrl, animFileContent, selector)))
            return true
        }
    }

    override fun toString(): String = resourceRef.name
}

/*
 * Binds a rename of one resource group to an action event via ProjectTreeActions.renameGroup,
 * using values captured at construction.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.movie.res.CResourceGroup
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper

internal class RenameGroupAction(
    private val tree: TreeSelector,
    private val content: CAnimationFileContent,
    private val group: CResourceGroup) : (ActionEventWrapper)->Unit
{
    // The argument order here is tree, content, group, unlike addGroup.
    override operator fun invoke(event: ActionEventWrapper) {
        ProjectTreeActions.renameGroup(tree, content, group)
    }
}

/*
 * Turns an action event into ProjectTreeActions.addGroup, passing on the resource group, animation
 * content and tree selector captured at construction.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.movie.res.CResourceGroup
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper

internal class AddGroupAction(
    private val group: CResourceGroup,
    private val content: CAnimationFileContent,
    private val tree: TreeSelector
) : (ActionEventWrapper)->Unit {
    /**
     * The event is unused; the result depends only on the captured values.
     */
    override operator fun invoke(event: ActionEventWrapper) {
        ProjectTreeActions.addGroup(group, content, tree)
    }
}

/*
 * Saves the wrapped animation file content and then refreshes the tree selector, so the tree is
 * updated after each save.
 */
package com.telvifen.cubism.view.palette.project.projectTree

import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper

internal class SaveContentAction : (ActionEventWrapper) -> Unit {
    private val content: PJWrapper_CAnimationFileContent
    private val tree: TreeSelector

    constructor(wrapper: PJWrapper_CAnimationFileContent, tree: TreeSelector) {
        this.content = wrapper
        this.tree = tree
    }

    override operator fun invoke(event: ActionEventWrapper) {
        val animFile = content.animFileContent
        animFile.save()
        // This runs after save() so the refresh sees the state that save() leaves behind.
        tree.update()
    }
}

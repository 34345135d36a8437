/*
 * Menu action that calls undo on the shared undo manager, then calls update on the tree node it
 * was created for.
 */
package com.telvifen.undo

import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.ui.event.ActionEventWrapper

class UndoMenuAction(
        private val manager: CUndoManager,
        private val menuNode: TreeSelector)
    : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        onAction(event)
    }

    fun onAction(e: ActionEventWrapper) {
        this.manager.undo()
        this.menuNode.update()
    }

}

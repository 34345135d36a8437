package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that forwards a click to completePack as deleteDeformerAndChildren; the event itself is never
 * read.
 */
internal class DeleteDeformerAndChildrenMenuAction(
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    private fun deleteDeformerAndChildren(event: ActionEventWrapper) {
        // The command id is fixed; what gets deleted is decided where the pack handles the
        // command.
        this.menu.completePack.actionPerformed(ActionIds.commands.deleteDeformerAndChildren())
    }

    override fun invoke(event: ActionEventWrapper) {
        deleteDeformerAndChildren(event)
    }
}

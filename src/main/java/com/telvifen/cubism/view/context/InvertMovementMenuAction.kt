package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that forwards a click to completePack as invertMovement; the event itself is
 * never read.
 */
internal class InvertMovementMenuAction(
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    private fun invertMovement(event: ActionEventWrapper) {
        // The id is fixed; the pack's handler decides what is inverted.
        this.menu.completePack.actionPerformed(ActionIds.commands.invertMovement())
    }

    override fun invoke(event: ActionEventWrapper) {
        invertMovement(event)
    }
}

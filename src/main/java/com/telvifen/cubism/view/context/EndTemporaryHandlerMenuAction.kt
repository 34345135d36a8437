package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that forwards a click to completePack as endTemporaryHandler; the event itself is
 * never read.
 */
internal class EndTemporaryHandlerMenuAction(
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    /**
     * The id is fixed; the pack's handler decides what ending the handler does.
     */
    private fun endTemporaryHandler(event: ActionEventWrapper) {
        this.menu.completePack.actionPerformed(ActionIds.commands.endTemporaryHandler())
    }

    override fun invoke(event: ActionEventWrapper) {
        endTemporaryHandler(event)
    }
}

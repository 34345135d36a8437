package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that forwards a click to completePack as startPerspectiveHandler; the event itself is never
 * read.
 */
internal class StartPerspectiveHandlerMenuAction(
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    /**
     * Each click sends the same startPerspectiveHandler command; nothing in the event changes
     * which command completePack receives.
     */
    private fun startPerspectiveHandler(event: ActionEventWrapper) {
        this.menu.completePack.actionPerformed(ActionIds.commands.startPerspectiveHandler())
    }

    override fun invoke(event: ActionEventWrapper) {
        startPerspectiveHandler(event)
    }
}

package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that forwards a click to completePack as startPathHandler; the event itself is
 * never read.
 */
internal class StartPathHandlerMenuAction(
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    /**
     * Each click sends the same startPathHandler command; nothing in the event changes which
     * command completePack receives.
     */
    private fun startPathHandler(event: ActionEventWrapper) {
        this.menu.completePack.actionPerformed(ActionIds.commands.startPathHandler())
    }

    override fun invoke(event: ActionEventWrapper) {
        startPathHandler(event)
    }
}

package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that forwards a click to completePack as startWarpHandler; the event itself is
 * never read.
 */
internal class StartWarpHandlerMenuAction(
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    /**
     * Each click sends the same startWarpHandler command; nothing in the event changes which
     * command completePack receives.
     */
    private fun startWarpHandler(event: ActionEventWrapper) {
        this.menu.completePack.actionPerformed(ActionIds.commands.startWarpHandler())
    }

    override fun invoke(event: ActionEventWrapper) {
        startWarpHandler(event)
    }
}

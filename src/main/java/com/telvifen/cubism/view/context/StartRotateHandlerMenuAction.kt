package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that forwards a click to completePack as startRotateHandler; the event itself is never
 * read.
 */
internal class StartRotateHandlerMenuAction(
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    /**
     * Each click sends the same startRotateHandler command; nothing in the event changes which
     * command completePack receives.
     */
    private fun startRotateHandler(event: ActionEventWrapper) {
        this.menu.completePack.actionPerformed(ActionIds.commands.startRotateHandler())
    }

    override fun invoke(event: ActionEventWrapper) {
        startRotateHandler(event)
    }
}

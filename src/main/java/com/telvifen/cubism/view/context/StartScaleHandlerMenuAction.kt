package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that forwards a click to completePack as startScaleHandler; the event itself is never read.
 */
internal class StartScaleHandlerMenuAction(
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    /**
     * Each click sends the same startScaleHandler command; nothing in the event changes which
     * command completePack receives.
     */
    private fun startScaleHandler(event: ActionEventWrapper) {
        this.menu.completePack.actionPerformed(ActionIds.commands.startScaleHandler())
    }

    override fun invoke(event: ActionEventWrapper) {
        startScaleHandler(event)
    }
}

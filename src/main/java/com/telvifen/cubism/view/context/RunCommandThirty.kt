package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that forwards a click to completePack as commandThirty; the event itself is never
 * read.
 */
internal class RunCommandThirty(
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    private fun runCommandThirty(event: ActionEventWrapper) {
        this.menu.completePack.actionPerformed(ActionIds.commands.commandThirty())
    }

    override fun invoke(event: ActionEventWrapper) {
        runCommandThirty(event)
    }
}

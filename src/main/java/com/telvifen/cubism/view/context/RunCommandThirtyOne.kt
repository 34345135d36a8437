package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that forwards a click to completePack as commandThirtyOne; the event itself is never
 * read.
 */
internal class RunCommandThirtyOne(
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    private fun runCommandThirtyOne(event: ActionEventWrapper) {
        this.menu.completePack.actionPerformed(ActionIds.commands.commandThirtyOne())
    }

    override fun invoke(event: ActionEventWrapper) {
        runCommandThirtyOne(event)
    }
}

package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that forwards a click to completePack as commandThirteen; the event itself is never
 * read.
 */
internal class RunCommandThirteen(
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    private fun runCommandThirteen(event: ActionEventWrapper) {
        this.menu.completePack.actionPerformed(ActionIds.commands.commandThirteen())
    }

    override fun invoke(event: ActionEventWrapper) {
        runCommandThirteen(event)
    }
}

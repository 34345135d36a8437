package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that forwards a click to completePack as commandTwentyNine; the event itself is
 * never read.
 */
internal class RunCommandTwentyNine(
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    private fun runCommandTwentyNine(event: ActionEventWrapper) {
        this.menu.completePack.actionPerformed(ActionIds.commands.commandTwentyNine())
    }

    override fun invoke(event: ActionEventWrapper) {
        runCommandTwentyNine(event)
    }
}

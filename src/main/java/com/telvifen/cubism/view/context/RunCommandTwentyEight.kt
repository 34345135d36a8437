package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that forwards a click to completePack as commandTwentyEight; the event itself is
 * never read.
 */
internal class RunCommandTwentyEight(
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    private fun runCommandTwentyEight(event: ActionEventWrapper) {
        this.menu.completePack.actionPerformed(ActionIds.commands.commandTwentyEight())
    }

    override fun invoke(event: ActionEventWrapper) {
        runCommandTwentyEight(event)
    }
}

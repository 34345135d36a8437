package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that forwards a click to completePack as commandTwentyThree; the event itself is
 * never read.
 */
internal class RunCommandTwentyThree(
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    private fun runCommandTwentyThree(event: ActionEventWrapper) {
        this.menu.completePack.actionPerformed(ActionIds.commands.commandTwentyThree())
    }

    override fun invoke(event: ActionEventWrapper) {
        runCommandTwentyThree(event)
    }
}

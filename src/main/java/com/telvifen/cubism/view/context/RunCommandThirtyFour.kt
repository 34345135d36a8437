package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that forwards a click to completePack as commandThirtyFour; the event itself is
 * never read.
 */
internal class RunCommandThirtyFour(
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    private fun runCommandThirtyFour(event: ActionEventWrapper) {
        this.menu.completePack.actionPerformed(ActionIds.commands.commandThirtyFour())
    }

    override fun invoke(event: ActionEventWrapper) {
        runCommandThirtyFour(event)
    }
}

package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that forwards a click to completePack as commandTen; the event itself is never read.
 */
internal class RunCommandTen(
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    private fun runCommandTen(event: ActionEventWrapper) {
        this.menu.completePack.actionPerformed(ActionIds.commands.commandTen())
    }

    override fun invoke(event: ActionEventWrapper) {
        runCommandTen(event)
    }
}

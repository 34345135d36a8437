package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that forwards a click to completePack as commandTwelve; the event itself is never
 * read.
 */
internal class RunCommandTwelve(
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    private fun runCommandTwelve(event: ActionEventWrapper) {
        this.menu.completePack.actionPerformed(ActionIds.commands.commandTwelve())
    }

    override fun invoke(event: ActionEventWrapper) {
        runCommandTwelve(event)
    }
}

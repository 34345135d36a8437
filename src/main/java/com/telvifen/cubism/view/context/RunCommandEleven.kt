package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that forwards a click to completePack as commandEleven; the event itself is never
 * read.
 */
internal class RunCommandEleven(
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    private fun runCommandEleven(event: ActionEventWrapper) {
        this.menu.completePack.actionPerformed(ActionIds.commands.commandEleven())
    }

    override fun invoke(event: ActionEventWrapper) {
        runCommandEleven(event)
    }
}

package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu action that forwards a click to completePack as startFreeDeformHandler; the event itself is never
 * read.
 */
internal class StartFreeDeformHandlerMenuAction(
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    private fun startFreeDeformHandler(event: ActionEventWrapper) {
        // The id is fixed; the pack's handler starts the free-deform handler.
        this.menu.completePack.actionPerformed(ActionIds.commands.startFreeDeformHandler())
    }

    override fun invoke(event: ActionEventWrapper) {
        startFreeDeformHandler(event)
    }
}

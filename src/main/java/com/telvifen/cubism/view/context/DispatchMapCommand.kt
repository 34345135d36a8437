/*
 * Forwards a menu action to the menu's completePack as the map command, passing along the map
 * given at construction. The incoming event is never read.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

internal class DispatchMapCommand(
    private val menu: ModelingContextMenu,
    private val map: HashMap<Any?, Any?>
) : (ActionEventWrapper) -> Unit {
    private fun dispatchMapCommand(event: ActionEventWrapper) {
        this.menu.completePack.actionPerformed(ActionIds.commands.mapCommand(), map)
    }

    override fun invoke(event: ActionEventWrapper) {
        dispatchMapCommand(event)
    }
}

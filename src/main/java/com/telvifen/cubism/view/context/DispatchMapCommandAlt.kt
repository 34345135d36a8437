/*
 * Works like the plain map dispatcher, but sends the mapCommandAlt identifier to
 * completePack.actionPerformed together with the stored map. The incoming event is ignored.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

internal class DispatchMapCommandAlt(
    private val menu: ModelingContextMenu,
    private val map: HashMap<Any?, Any?>
) : (ActionEventWrapper) -> Unit {
    private fun dispatchMapCommandAlt(event: ActionEventWrapper) {
        this.menu.completePack.actionPerformed(ActionIds.commands.mapCommandAlt(), map)
    }

    override fun invoke(event: ActionEventWrapper) {
        dispatchMapCommandAlt(event)
    }
}

package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Forwards the menu click to the [ActionIds.addCenterGuides] command; the event itself is not read.
 */
internal class AddCenterGuidesMenuAction(private val owner: ModelingContextMenu) : (ActionEventWrapper) -> Unit {

    override fun invoke(event: ActionEventWrapper) {
        // Only the command id is sent; the menu event is ignored and no parameters go along.
        owner.completePack.actionPerformed(ActionIds.Companion.addCenterGuides())
    }

}

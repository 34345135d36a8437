package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Runs the [ActionIds.addGuides] command on the owner's pack and passes along the parameter map
 * given at construction.
 */
internal class AddGuidesMenuAction(private val owner: ModelingContextMenu, private val params: HashMap<Any, Any>) : (ActionEventWrapper) -> Unit {

    override fun invoke(event: ActionEventWrapper) {
        // The same params map is sent on every click; it is not copied.
        owner.completePack.actionPerformed(ActionIds.Companion.addGuides(), params)
    }

}

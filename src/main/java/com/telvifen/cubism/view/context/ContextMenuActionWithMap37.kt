package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Runs context action 37 on the owner's pack and passes along the parameter map given at
 * construction.
 */
internal class ContextMenuActionWithMap37(private val owner: ModelingContextMenu, private val params: HashMap<Any, Any>) : (ActionEventWrapper) -> Unit {

    override fun invoke(event: ActionEventWrapper) {
        owner.completePack.actionPerformed(ActionIds.Companion.addGuides(), params)
    }

}

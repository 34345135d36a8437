package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

/**
 * Menu callback that forwards the click to the menu's completePack as the
 * [ActionIds.CommandIds.toggleHideSelectedState] command; the event itself is ignored.
 */
internal class ToggleHideSelectedStateMenuAction(private val menu: ModelingContextMenu) : (ActionEventWrapper) -> Unit {
    /**
     * This class keeps no state: every click sends the same toggle command, so the on/off state is
     * held elsewhere.
     */
    override fun invoke(event: ActionEventWrapper) {
        menu.completePack.actionPerformed(ActionIds.CommandIds.toggleHideSelectedState())
    }
}

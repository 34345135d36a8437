/*
 * Runs the focusSelection command on the owner's complete pack when the menu item fires; the event
 * is not read.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.ui.event.ActionEventWrapper

internal class FocusSelectionMenuAction(private val owner: ModelingContextMenu) : (ActionEventWrapper) -> Unit {

    override fun invoke(event: ActionEventWrapper) {
        owner.completePack.actionPerformed(ActionIds.Companion.focusSelection())
    }

}

/*
 * Builds and shows a new context menu with one item per controllable hit. Each item is created
 * through the modeling menu's createMenuItem using the shared action form.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.doc.model.ControllableHit
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.ContextMenu

internal class ShowSelectionMenu(
    private val actionForm: ActionFormLookup,
    private val items: ArrayList<ControllableHit>,
    private val menu: ModelingContextMenu
) : (ActionEventWrapper) -> Unit {
    private fun showSelectionMenu(event: ActionEventWrapper) {
        val params = ContextMenu()
        for (hit in items) {
            params.appendItem(this.menu.createMenuItem(hit, actionForm))
        }
        // The menu is placed at a fixed offset of 32, 32 relative to the form's popup invoker;
        // with an empty hit list, show is still called on a menu with no items.
        params.show(actionForm.popupInvoker(), 32, 32)
    }

    override fun invoke(event: ActionEventWrapper) {
        showSelectionMenu(event)
    }
}

/*
 * Menu action handler that shows or hides one docked palette to match the check menu item's
 * selected state.
 */
package com.telvifen.cubism.view

import com.telvifen.ui.dock.CPaletteId
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem

internal class PaletteVisibilityToggler(private val pCEMainFrameCtrl: CEMainFrameCtrl, private val pPaletteId: CPaletteId, private val menuItem: CCheckMenuItem) : (ActionEventWrapper) -> Unit {
    override operator fun invoke(event: ActionEventWrapper) {
        // The event is ignored; only the item's current selection decides visibility.
        pCEMainFrameCtrl.dockManager.setPaletteVisible(pPaletteId, menuItem.isSelected())
    }
}

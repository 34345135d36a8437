/*
 * Action handler that rebuilds the first selected binding at level 1. From level 1 it resets the
 * slot for the item's command id on every matching row. From level 2 it clears that slot instead.
 * Either path then updates label visibility before the rebuild. Every case ends by revealing the
 * binding and updating buttons.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.ItemInfo
import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow
import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow.BindingRow
import com.telvifen.ui.event.ActionEventWrapper

internal class OnOutdentItem(private val window: ShortcutWindow) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        // The selection must not be empty, and its first element must be a BindingRow that holds
        // an ItemInfo.
        val row = window.getSelectedBindings().first() as BindingRow
        val itemInfo = (row.getUserObject() as? ItemInfo)!!
        val undo = window.getOrCreateEntry(itemInfo)
        val slotRows = window.findRowsByCommand(itemInfo.getId())

        val level = row.getLevel()
        // Level 2 takes the clear path; a null level or any level other than 1 or 2 changes
        // nothing.
        if (level == null || level != 1) {
            if (level != null && level == 2) {
                for (otherRow in slotRows) {
                    otherRow.clearSlot(itemInfo.getId())
                }
                window.updateLabelVisibility()
                window.rebuildSlotRow(undo, row, 1)
            }
        } else {
            for (otherRow in slotRows) {
                otherRow.resetSlot(itemInfo.getId())
            }
            window.updateLabelVisibility()
            window.rebuildSlotRow(undo, row, 1)
        }

        window.revealBinding(itemInfo)
        window.updateButtonStates()
    }
}

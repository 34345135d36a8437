/*
 * Action handler that moves the first selected binding from level 1 to level 2. It expands the
 * slot on every row bound to the same command id, rebuilds the selected row at level 2, then
 * reveals the binding and updates buttons.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.ItemInfo
import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow
import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow.BindingRow
import com.telvifen.ui.event.ActionEventWrapper

internal class OnIndentItem(private val window: ShortcutWindow) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        val row = window.getSelectedBindings().first() as BindingRow
        val itemInfo = (row.getUserObject() as? ItemInfo)!!
        // The entry is fetched or created before the level check, so it exists even when no indent
        // follows.
        val undo = window.getOrCreateEntry(itemInfo)
        val slotRows = window.findRowsByCommand(itemInfo.getId())

        val level = row.getLevel()
        // Rows at level 2, or with no level, are left unchanged but are still revealed, and the
        // buttons are still updated.
        if (level != null && level == 1) {
            for (otherRow in slotRows) {
                otherRow.expandSlot()
            }
            window.rebuildSlotRow(undo, row, 2)
        }

        window.revealBinding(itemInfo)
        window.updateButtonStates()
    }
}

/*
 * Handles choosing an item: it selects the item in the combo and reveals its binding, then
 * rebuilds the item's binding row with the captured undo entry and index.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.ItemInfo
import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow
import com.telvifen.ui.event.ActionEventWrapper

internal class OnItemChosen(
    private val window: ShortcutWindow,
    private val item: ItemInfo,
    private val undo: Command.Impl,
    private val index: Int
) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        window.selectCommandInCombo(item)
        window.revealBinding(item)
        val row = window.findBindingRow(item)
        // If no binding row is found, only the combo selection and the reveal take effect.
        if (row != null) {
            window.rebuildSlotRow(undo, row, index)
        }
    }
}

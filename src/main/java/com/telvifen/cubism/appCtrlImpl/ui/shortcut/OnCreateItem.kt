/*
 * Handles an action on the first selected binding row: it gets or creates an entry for the row's
 * item, reveals the binding, queues a RefreshTask for a later UI cycle, then updates button
 * states.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.ItemInfo
import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow
import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow.BindingRow
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.UiThreads

internal class OnCreateItem(private val window: ShortcutWindow) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        // The selection must not be empty, its first element must be a BindingRow, and that row
        // must hold an ItemInfo.
        val row = window.getSelectedBindings().first() as BindingRow
        val item = (row.getUserObject() as? ItemInfo)!!
        val undo = window.getOrCreateEntry(item)
        window.revealBinding(item)
        // Deferred to a later UI cycle.
        UiThreads.instance.invokeLater(RefreshTask(row, window, undo))
        window.updateButtonStates()
    }
}

package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow
import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow.BindingRow

/**
 * Rebuilds the first slot of [row] from its entry [undo], once the row that [OnCreateItem] revealed
 * has been laid out.
 */
internal class RefreshTask(
    private val row: BindingRow,
    private val window: ShortcutWindow,
    private val undo: Command.Impl
) : () -> Unit {
    override fun invoke() {
        window.rebuildSlotRow(undo, row, 1)
    }
}

package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow
import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow.BindingRow

/**
 * Deferred step of [OnCreateItem]: once the row has been revealed, lets the user enter the shortcut
 * of the row's selected slot.
 */
internal class RefreshTask(
    private val row: BindingRow,
    private val window: ShortcutWindow,
    private val undo: ShortcutConfig.Binding
) : () -> Unit {
    override fun invoke() {
        // A new SelectModeAction is made on each run from the row, window and binding given at
        // construction.
        SelectModeAction(row, window, undo).applySelectedMode()
    }
}

/*
 * Action handler that toggles the row model, expanding all rows when the window reports all
 * collapsed and collapsing all otherwise.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow
import com.telvifen.ui.event.ActionEventWrapper

internal class OnToggle(private val window: ShortcutWindow) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        // Whenever isAllCollapsed returns false, including a mixed state, the press collapses
        // everything.
        if (window.isAllCollapsed()) {
            window.getRowModel().expandAll()
        } else {
            window.getRowModel().collapseAll()
        }
    }
}

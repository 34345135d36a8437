/*
 * Listener for changes to a text value that ignores the new value and reapplies the window's
 * filter on every change.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow
import com.telvifen.ui.event.AdjustableValue

internal class OnTextEvent(private val window: ShortcutWindow) : (AdjustableValue<String>) -> Unit {
    override fun invoke(value: AdjustableValue<String>) {
        window.applyFilter()
    }
}

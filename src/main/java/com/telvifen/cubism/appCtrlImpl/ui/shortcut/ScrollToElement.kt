/*
 * Task that scrolls the window's row panel so the bounds of the given binding row's panel become
 * visible.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow
import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow.BindingRow
import java.awt.Rectangle

internal class ScrollToElement(private val row: BindingRow, private val window: ShortcutWindow) : () -> Unit {
    override fun invoke() {
        // The bounds are read when the task runs, so they reflect the layout at that moment, not
        // the layout when the task was built.
        val panelBounds: Rectangle = row.getPanel().getJPanel().getBounds()
        window.getRowPanel().getJPanel().scrollRectToVisible(panelBounds)
    }
}

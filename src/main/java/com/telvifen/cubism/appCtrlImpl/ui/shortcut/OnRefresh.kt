/*
 * Drag gesture handler that ignores the gesture and restores search focus through the captured
 * window.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow
import com.telvifen.ui.event.DragGesture

internal class OnRefresh(private val window: ShortcutWindow) : (DragGesture) -> Unit {
    override fun invoke(gesture: DragGesture) {
        window.restoreSearchFocus()
    }
}

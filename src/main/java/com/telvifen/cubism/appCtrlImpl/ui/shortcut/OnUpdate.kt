/*
 * Handler that, on every drag gesture, returns focus to the window's search field and ignores the
 * gesture's data.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow
import com.telvifen.ui.event.DragGesture

internal class OnUpdate(private val window: ShortcutWindow) : (DragGesture) -> Unit {
    override fun invoke(gesture: DragGesture) {
        window.restoreSearchFocus()
    }
}

/*
 * Action handler that ignores the event and calls exportShortcuts on the captured window each time
 * it fires.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow
import com.telvifen.ui.event.ActionEventWrapper

internal class OnMoveUp(private val window: ShortcutWindow) : (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        window.exportShortcuts()
    }
}

/*
 * Action handler that applies the window's selection. Only when ResourceUtils reports a Mac does
 * it also restore search focus afterward.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.util.ResourceUtils

internal class OnSearchRequested(private val window: ShortcutWindow) :
    (ActionEventWrapper) -> Unit {
    override fun invoke(event: ActionEventWrapper) {
        window.applySelection()
        // On other platforms, focus stays wherever applySelection leaves it.
        if (ResourceUtils.instance.isMac) {
            window.restoreSearchFocus()
        }
    }
}

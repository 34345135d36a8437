/*
 * Reacts to a group choice by setting the window's ignore-scroll flag and focusing the row panel;
 * the group, which may be null, is not read.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.GroupInfo
import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow

internal class OnGroupSelected(private val window: ShortcutWindow) : (GroupInfo?) -> Unit {
    override fun invoke(groupInfo: GroupInfo?) {
        window.setIgnoreScrollEvent(true)
        window.getRowPanel().requestFocus()
    }
}

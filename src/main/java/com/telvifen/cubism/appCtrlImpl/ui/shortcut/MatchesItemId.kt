/*
 * Predicate that accepts a row only when its ItemInfo user object has the captured id.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.ItemInfo
import com.telvifen.cubism.appCtrlImpl.ui.shortcut.ShortcutSettingDialog.ShortcutWindow.CommandRow
import com.telvifen.ui.container.CVExpandElement

internal class MatchesItemId(private val id: String) : (CVExpandElement) -> Boolean {
    override fun invoke(element: CVExpandElement): Boolean {
        // Callers must pass only CommandRow elements, because this hard cast throws for any other
        // type.
        val row = element as CommandRow
        val itemInfo = (row.getUserObject() as? ItemInfo)
        // A missing or non-ItemInfo user object makes the left side null, which never equals the
        // non-null id.
        return itemInfo?.getId() == id
    }
}

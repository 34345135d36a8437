/*
 * Predicate that accepts an element only when its user object is a GroupInfo equal to the captured
 * item's group.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.GroupInfo
import com.telvifen.cubism.ItemInfo
import com.telvifen.ui.container.CVExpandElement

internal class MatchesGroup(private val item: ItemInfo) : (CVExpandElement) -> Boolean {
    override fun invoke(element: CVExpandElement): Boolean {
        // A null user object or one of another type gives false without any comparison.
        val groupInfo = element.getUserObject() as? GroupInfo ?: return false
        return groupInfo == item.getGroup()
    }
}

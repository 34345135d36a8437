/*
 * Predicate that accepts an element only when its user object is an ItemInfo equal to the captured
 * item.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.ItemInfo
import com.telvifen.ui.container.CVExpandElement

internal class MatchesItem(private val item: ItemInfo) : (CVExpandElement) -> Boolean {
    override fun invoke(element: CVExpandElement): Boolean {
        // A null user object or one of another type gives false.
        val itemInfo = element.getUserObject() as? ItemInfo ?: return false
        return itemInfo == item
    }
}

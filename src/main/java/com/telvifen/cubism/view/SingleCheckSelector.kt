/*
 * Per-item visitor for check menu items that selects the target item and deselects every other
 * visited item; the index is unused.
 */
package com.telvifen.cubism.view

import com.telvifen.ui.menu.CCheckMenuItem

internal class SingleCheckSelector(private val targetItem: CCheckMenuItem) : (Int, CCheckMenuItem) -> Unit {
    override operator fun invoke(index: Int, item: CCheckMenuItem) {
        // Only the target item stays selected
        item.setSelected(item == targetItem)
    }
}

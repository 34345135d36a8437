/*
 * Flips a filter button's state. When the button was off before the click, it first rebuilds the
 * palette tree and rows and scrolls to the row that is found.
 */
package com.telvifen.cubism.view.palette.parts

import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.event.ActionEventWrapper

class ToggleFilterAction(private val button: CIconButton, private val palette: PartsPalette) :
    (ActionEventWrapper) -> Unit {
    override fun invoke(p1: ActionEventWrapper) {
        if (!button.isSelected) {
            palette.refreshTree(false, true)
            palette.handleRebuildRows()
            // The lookup can return null, and then no scrolling happens.
            val row = PartsPalette.Companion.handleFindRow(palette)
            if (row != null) {
                palette.treeTable.scrollToTargetRow(row, palette.treeScroll)
            }
        }
        button.isSelected = !button.isSelected
    }
}

/*
 * A menu action callback that turns a check-menu item's state into an expand-all or collapse-all
 * command on the palette's command pack.
 */
package com.telvifen.cubism.view.palette.parameter

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem

internal class MenuToggleLambda(
    private val item: CCheckMenuItem,
    private val palette: ParameterPalette
) : (ActionEventWrapper) -> Unit {
    fun onMenuToggle(event: ActionEventWrapper) {
        // Does nothing while the view-state gate blocks the current state, so the toggle is
        // ignored then.
        if (ViewStateGate.gate.isBlocked(ViewStateGate.currentState())) return

        // A selected item expands all rows, and an unselected one collapses them.
        if (item.isSelected) {
            palette.completePack.actionPerformed(ActionIds.CommandIds.expandAll)
        } else {
            palette.completePack.actionPerformed(ActionIds.CommandIds.collapseAll)
        }
    }

    override fun invoke(event: ActionEventWrapper) {
        this.onMenuToggle(event)
    }
}

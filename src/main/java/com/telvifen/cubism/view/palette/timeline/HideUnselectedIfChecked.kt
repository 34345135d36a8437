/*
 * Applies the hide-unselected-objects mode to the separation button and then sets its selection
 * state to true. This only happens while the check item is selected; an unchecked item leaves
 * everything unchanged.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.ui.control.CPopupMenuIconButtonSeparation
import com.telvifen.ui.menu.CCheckMenuItem

internal class HideUnselectedIfChecked(
    private val item: CCheckMenuItem,
    private val palette: InternalCtrl_TimelinePalette,
    private val separation: CPopupMenuIconButtonSeparation
) : () -> Unit {

    override fun invoke() = whenHideUnselectedIfChecked()

    private fun whenHideUnselectedIfChecked() {
        if (item.isSelected) {
            palette.applyHideMode(
                separation,
                InternalCtrl_TimelinePalette.HideMode.HIDE_UNSELECTED_OBJECTS
            )
            palette.applySelectionState(separation, true)
        }
    }
}

/*
 * Action handler that clears the loop flag for the check item and palette. It then resets the shy
 * states tied to the separation button; the event is not used.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.ui.control.CPopupMenuIconButtonSeparation
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem

internal class OnDeselect(
    private val item: CCheckMenuItem,
    private val palette: InternalCtrl_TimelinePalette,
    private val separation: CPopupMenuIconButtonSeparation
) : (ActionEventWrapper) -> Unit {

    override fun invoke(e: ActionEventWrapper) = whenOnDeselect(e)

    private fun whenOnDeselect(e: ActionEventWrapper) {
        InternalCtrl_TimelinePalette.setLoopFlag(item, palette, false)
        palette.resetShyStates(separation)
    }
}

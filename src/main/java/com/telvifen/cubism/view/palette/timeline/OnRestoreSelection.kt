/*
 * Action handler that sets the loop flag for the item and palette and then runs the restore action
 * from the timeline utilities.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem

internal class OnRestoreSelection(
    private val item: CCheckMenuItem,
    private val palette: InternalCtrl_TimelinePalette
) : (ActionEventWrapper) -> Unit {

    override fun invoke(e: ActionEventWrapper) = whenOnRestoreSelection(e)

    private fun whenOnRestoreSelection(e: ActionEventWrapper) {
        InternalCtrl_TimelinePalette.setLoopFlag(item, palette, true)
        // getRestoreAction returns a function, which is called right away, after the loop flag is
        // already set.
        TimelineUtils.getRestoreAction()()
    }
}

/*
 * Singleton action handler that sets the freeze helper to freeze unselected objects.
 * OnClearSelection undoes this through unfreezeAll.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineFreezeHelper
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineFreezeHelper.FreezeMode
import com.telvifen.ui.event.ActionEventWrapper

object OnFreezeUnselected : (ActionEventWrapper) -> Unit {
    override fun invoke(e: ActionEventWrapper) {
        TimelineFreezeHelper.setFreezeMode(FreezeMode.FREEZE_UNSELECTED)
    }
}

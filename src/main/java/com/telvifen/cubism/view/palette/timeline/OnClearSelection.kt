/*
 * Singleton action handler that unfreezes everything through the timeline freeze helper, whatever
 * event is passed in.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineFreezeHelper
import com.telvifen.ui.event.ActionEventWrapper

object OnClearSelection : (ActionEventWrapper) -> Unit {

    override fun invoke(e: ActionEventWrapper) {
        TimelineFreezeHelper.unfreezeAll()
    }
}

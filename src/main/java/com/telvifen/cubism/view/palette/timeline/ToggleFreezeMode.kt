/*
 * Action listener that ignores its event and calls TimelineFreezeHelper.toggleFreezeMode.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineFreezeHelper
import com.telvifen.ui.event.ActionEventWrapper

    internal object ToggleFreezeMode : (ActionEventWrapper) -> Unit {
        override fun invoke(e: ActionEventWrapper) {
            TimelineFreezeHelper.toggleFreezeMode()
        }
    }

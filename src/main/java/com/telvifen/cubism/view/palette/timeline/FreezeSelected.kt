/*
 * Action listener that ignores its event and only assigns FREEZE_SELECTED to
 * TimelineFreezeHelper's freezeMode, unlike FreezeAll, which calls a method.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.view.palette.timeline.Utils.TimelineFreezeHelper
import com.telvifen.ui.event.ActionEventWrapper

    internal object FreezeSelected : (ActionEventWrapper) -> Unit {
        override fun invoke(e: ActionEventWrapper) {
            TimelineFreezeHelper.freezeMode = TimelineFreezeHelper.FreezeMode.FREEZE_SELECTED
        }
    }

/*
 * An action callback that refreshes the shared SelectedAttrManager instance and ignores the event
 * itself.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.graphEditor

import com.telvifen.cubism.view.palette.timeline.Utils.SelectedAttrManager
import com.telvifen.ui.event.ActionEventWrapper

internal object SelectedAttrRefresher : (ActionEventWrapper) -> Unit {

    override fun invoke(p1: ActionEventWrapper) {
        SelectedAttrManager.mStInstance.refresh()
    }
}

/*
 * Shows the motion sync preset dialog over the window of the handler's controller for any event it
 * receives, including null.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.ui.MotionSyncPresetDialog
import jp.lanlanex.ui.event.UiEvent

class PaletteSyncAction(private val handler: TimelineMouseHandler) :
    Function1<UiEvent?, Unit> {
    override fun invoke(event: UiEvent?) {
        MotionSyncPresetDialog
            .show(this.handler.controller.window)
    }
}

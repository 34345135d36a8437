/*
 * Stateless window-event handler that stops the shared auto-update timer, ignoring the event.
 */
package com.telvifen.cubism.view

import com.telvifen.ui.window.WindowEvent2

internal object AutoUpdateTimerStopper : (WindowEvent2) -> Unit {
    override operator fun invoke(e: WindowEvent2) {
        CEMainFrameCtrl.autoUpdateTimer.stop()
    }
}

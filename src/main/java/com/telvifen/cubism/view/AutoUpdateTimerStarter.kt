/*
 * Window-event handler that starts the shared static auto-update timer, passing the panel wrapper
 * of the first managed window.
 */
package com.telvifen.cubism.view

import com.telvifen.ui.window.WindowEvent2

internal class AutoUpdateTimerStarter(private val pCEMainFrameCtrl: CEMainFrameCtrl) : (WindowEvent2) -> Unit {
    override operator fun invoke(e: WindowEvent2) {
        // With no windows, start receives null.
        val pWindow = pCEMainFrameCtrl.appCtrl.mainFrameCtrl.viewManager.getWindows().getOrNull(0)
        val pWrapper = pWindow?.getPanelWrapper()
        CEMainFrameCtrl.autoUpdateTimer.start(pWrapper)
    }
}

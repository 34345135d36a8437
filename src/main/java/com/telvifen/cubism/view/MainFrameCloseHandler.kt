/*
 * Window-close handler that asks the application to exit; when command_exit returns false the
 * frame is made visible again and a cancel is logged, otherwise the frame is disposed.
 */
package com.telvifen.cubism.view

import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.WindowEvent2
import com.telvifen.util.log.AppLogger

internal class MainFrameCloseHandler(private val pCEMainFrameCtrl: CEMainFrameCtrl, private val pMainFrame: CFrame) : (WindowEvent2) -> Unit {
    override operator fun invoke(e: WindowEvent2) {
        try {
            if (!pCEMainFrameCtrl.appCtrl.command_exit()) {
                pMainFrame.setVisible(true)
                AppLogger.info("cancel")
            } else pMainFrame.dispose()
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }
}

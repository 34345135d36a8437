/*
 * Routes the macOS desktop quit request through a callback that decides whether the quit goes
 * ahead. Both install methods return early when not on Mac, then register the same handler.
 * installQuitHandlerFor also records the frame's window with DebugLogger if none is set yet. Each
 * install replaces any quit handler already set on the Desktop.
 */
package com.telvifen.cubism.util

import com.telvifen.ui.window.CFrame
import com.telvifen.util.ResourceUtils
import com.telvifen.util.image2.DebugLogger
import java.awt.Desktop
import java.awt.desktop.QuitEvent
import java.awt.desktop.QuitResponse

object QuitHandler {
    /**
     * 終了イベントを処理するリスナを追加する
     * @param dispatchOnChosen 呼び出す処理
     */
    fun installQuitHandlerFor(win: CFrame, dispatchOnChosen: () -> Boolean) {
        // With assertions on, a non-Mac call fails here; otherwise the next check returns quietly.
        assert(ResourceUtils.instance.getIsMac())
        if (!ResourceUtils.instance.getIsMac()) return
        if (DebugLogger.getQuitWindow() == null) {
            DebugLogger.setQuitWindow(win.jWindow)
        }

        setQuitHandler(dispatchOnChosen)
    }

    /**
     * 終了イベントを処理するリスナを追加する
     * @param dispatchOnChosen 呼び出す処理
     */
    fun installQuitHandler(dispatchOnChosen: () -> Boolean) {
        assert(ResourceUtils.instance.getIsMac())
        if (!ResourceUtils.instance.getIsMac()) return

        setQuitHandler(dispatchOnChosen)
    }

    private fun setQuitHandler(handler: () -> Boolean) {
        Desktop.getDesktop().setQuitHandler { e, response ->
            this@QuitHandler.handleQuit(
                handler,
                e,
                response
            )
        }
    }

    private fun handleQuit(
        dispatchOnChosen: () -> Boolean,
        e: QuitEvent,
        response: QuitResponse
    ) {
        // A true result performs the quit and false cancels it, so each request gets exactly one
        // response.
        if (dispatchOnChosen()) {
            response.performQuit()
        } else {
            response.cancelQuit()
        }
    }
}

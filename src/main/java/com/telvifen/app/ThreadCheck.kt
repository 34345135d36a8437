/*
 * In developer mode, logs a warning with the thread name and a stack trace when checkUiThread runs
 * off the Swing event dispatch thread; otherwise it does nothing.
 */
package com.telvifen.app

import com.telvifen.util.DebugUtil
import com.telvifen.util.log.AppLogger
import com.telvifen.util.log.LogHelper
import javax.swing.SwingUtilities

/**
 * UI スレッドで呼ばれているかの確認 (開発者モードで、違えばスタックをログに出す)
 */
object ThreadCheck {
    val instance get() = this

    fun checkUiThread() {
        if (DebugUtil.developerMode && !SwingUtilities.isEventDispatchThread()) {
            AppLogger.warn("not in UI thread : ${Thread.currentThread().name}\n" + LogHelper.stackTrace(1))
        }
    }
}

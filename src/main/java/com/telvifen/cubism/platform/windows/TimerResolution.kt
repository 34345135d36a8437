/*
 * Requests a 1 ms Windows timer resolution through WinMM timeBeginPeriod and gives it back with
 * timeEndPeriod. resolutionSet records whether a request is still outstanding. setActive is the
 * only entry point and keeps begin and end calls paired. If winmm cannot be loaded, both helpers
 * return false and the flag stays false.
 */
package com.telvifen.cubism.platform.windows

import app.text.Messages
import com.telvifen.util.log.AppLogger
import com.sun.jna.platform.win32.WinDef

internal object TimerResolution {
    /**
     * Shared by all callers; true only between a successful begin and the next release.
     */
    private var resolutionSet = false

    /**
     * タイマ設定
     */
    private fun applyResolution(log: Boolean): Boolean {
        val mm: WinMM = WinMM.getLibrary() ?: return false

        // タイマ分解能設定 (1ms)
        val result: Int = mm.timeBeginPeriod(WinDef.UINT(1L))
        if (result == WinMM.TIMERR_NOERROR) {
            //もしログの表示が有効なら
            if (log) {
                AppLogger.info(Messages.getIdentity("WinMM : Timer resolution set to 1ms."), false)
            }
        } else {
            //もしログの表示が有効なら
            if (log) {
                AppLogger.info(Messages.getIdentity("WinMM : Timer resolution error : code=" + result + "."), false)
            }
        }
        // setActive stores this result as the new resolutionSet.
        return result == WinMM.TIMERR_NOERROR
    }

    /**
     * タイマ設定を解除
     */
    private fun releaseResolution(log: Boolean): Boolean {
        val mm: WinMM = WinMM.getLibrary() ?: return false

        // タイマ分解能解除 (1ms)
        val result: Int = mm.timeEndPeriod(WinDef.UINT(1L))
        if (result == WinMM.TIMERR_NOERROR) {
            //もしログの表示が有効なら
            if (log) {
                AppLogger.info(Messages.getIdentity("WinMM : Timer resolution unset."), false)
            }
        } else {
            //もしログの表示が有効なら
            if (log) {
                AppLogger.info(Messages.getIdentity("WinMM : Timer resolution error : code=" + result + "."), false)
            }
        }
        return result == WinMM.TIMERR_NOERROR
    }

    /**
     * 分解能の設定/解除をする
     */
    fun setActive(active: Boolean, log: Boolean) {
        if (active) {
            if (resolutionSet) {
                // Ends the earlier period first, so calling setActive(true) twice gives begin,
                // end, begin rather than two stacked begins.
                releaseResolution(log)
            }
            resolutionSet = applyResolution(log)
        } else {
            if (resolutionSet) {
                releaseResolution(log)
            }
            // Cleared even if the release failed, so a failed end call is not retried.
            resolutionSet = false
        }
    }

}

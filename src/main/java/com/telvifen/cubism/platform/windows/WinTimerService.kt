/*
 * Public entry for timer resolution requests; does nothing on non-Windows systems.
 */
package com.telvifen.cubism.platform.windows

/**
 * Windowsのタイマ関連API を提供する
 */
object WinTimerService {
    /**
     * タイマー分解能の設定/解除
     */
    fun setTimerResolution(active: Boolean, log: Boolean) {
        if (!NativeLibraryPaths.isEnabled()) {
            return
        }
        TimerResolution.setActive(active, log)
    }

}

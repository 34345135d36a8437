/*
 * Defers work through UiThreads, either soon on the UI thread or once per key after a delay.
 */
package com.telvifen.util

/**
 * UI スレッドでの後回し実行
 */
object TaskUtil {
    fun runLater(action: () -> Unit) = UiThreads.invokeLater(action)

    /** 同じキーの呼び出しをまとめ、最後の呼び出しから [delayMillis] 後に一度だけ実行する */
    fun runDelayed(delayMillis: Long, key: String, inSwingThread: Boolean, action: () -> Unit) =
        UiThreads.invokeLaterOnce(delayMillis, key, inSwingThread, action)
}

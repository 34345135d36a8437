/*
 * Debounces by key, passing every argument straight to UiThreads.invokeLaterOnce.
 */
package com.telvifen.util

/**
 * 同じキーで続けて呼ばれた処理を、最後の呼び出しから [delayMillis] 後に一度だけ実行する
 */
object Debouncer {
    fun debounce(delayMillis: Long, key: String, inSwingThread: Boolean, action: () -> Unit) {
        UiThreads.invokeLaterOnce(delayMillis, key, inSwingThread, action)
    }
}

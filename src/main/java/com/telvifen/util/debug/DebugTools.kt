package com.telvifen.util.debug

/**
 * 開発用ツール (デバッグウィンドウ) を開く
 */
object DebugTools {
    fun start() {
        // Only opens the debug window; nothing else is set up here.
        DebugFrame.show()
    }
}

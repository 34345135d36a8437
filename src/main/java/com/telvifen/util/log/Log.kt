/*
 * Forwards development debug messages to the application logger's debug level.
 */
package com.telvifen.util.log

/**
 * 開発用のデバッグログ。[AppLogger.debug] に書くので開発者モードでのみ出力される。
 */
object Log {
    val instance get() = this

    fun write(message: String) {
        AppLogger.debug(message)
    }
}

/*
 * Formats a message with String.format, drops trailing whitespace and passes it to
 * AppLogger.debug.
 */
package jp.telvifen.n

import com.telvifen.util.log.AppLogger

/**
 * 書式付きのデバッグログ ([AppLogger.debug]、開発者モードでのみ出力)
 */
object Logger2 {
    fun log(format: String, vararg args: Any?) {
        AppLogger.debug(String.format(format, *args).trimEnd())
    }
}

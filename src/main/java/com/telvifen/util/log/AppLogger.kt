/*
 * Routes application logging to one Log4jAdapter created by setup; until setup runs, each call
 * goes to a null logger and is silently dropped. Fatal and error default to display true and the
 * other levels to false, while debug and trace emit only in developer mode.
 */
package com.telvifen.util.log

import com.telvifen.util.DebugUtil

/**
 * 作業ログ用のLogger (Log4j2 ExtendedLoggerWrapper のラッパー)
 */
object AppLogger {
    val instance get() = this
    private var logger: Log4jAdapter? = null
    /**
     * 最初に一度だけセットアップする
     */
    fun setup(filepath: String, filename: String) {
        // A later call replaces the adapter, which sets the path properties and the stream
        // redirects again.
        logger = Log4jAdapter(filepath, filename)
    }

    fun fatal(o: Any, display: Boolean = true, fqcn: String? = null) {
        logger?.fatal(o.toString(), display, fqcn)
    }

    fun error(o: Any, display: Boolean = true, fqcn: String? = null) {
        logger?.error(o.toString(), display, fqcn)
    }

    fun warn(o: Any, display: Boolean = false, fqcn: String? = null) {
        logger?.warn(o.toString(), display, fqcn)
    }

    fun info(o: Any, display: Boolean = false, fqcn: String? = null) {
        logger?.info(o.toString(), display, fqcn)
    }

    /** [info] の別名 */
    fun log(o: Any, display: Boolean = false) = info(o, display)

    /** [error] の別名 */
    fun logError(o: Any, display: Boolean = true) = error(o, display)

    fun debug(str: Any, isDisplay: Boolean = false, fqcn: String? = null) {
        if (!DebugUtil.isDeveloperMode()) return
        logger?.debug(str.toString(), isDisplay, fqcn)
    }

    @Deprecated(message = "not much use")
    fun trace(str: Any, isDisplay: Boolean = false, fqcn: String? = null) {
        if (!DebugUtil.isDeveloperMode()) return
        logger?.trace(str.toString(), isDisplay, fqcn)
    }

    /** [o] とその原因 [e]（スタックトレース付き）をエラーとして記録する */
    fun error(o: Any, e: Throwable) {
        // No fqcn is passed, so the adapter uses AppLogger's class name, and display takes error's
        // default of true.
        error(o.toString() + "\n" + e.stackTraceToString())
    }
}

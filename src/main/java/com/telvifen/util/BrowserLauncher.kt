/*
 * Opens a web address in the default browser; each public overload turns its argument into a URI
 * and ends in browse.
 */
package com.telvifen.util

import com.telvifen.util.log.AppLogger
import java.awt.Desktop
import java.net.URI
import java.net.URL

/**
 * URL を既定のブラウザで開く
 */
object BrowserLauncher {
    val instance get() = this

    fun open(url: URL) = browse(url.toURI())

    fun open(url: String) = browse(URI(url))

    fun openUrl(url: String) = open(url)

    private fun browse(uri: URI) {
        // Exceptions from the Desktop call are logged as a warning, not rethrown.
        try {
            Desktop.getDesktop().browse(uri)
        } catch (e: Exception) {
            AppLogger.warn("cannot open browser : $uri ($e)")
        }
    }
}

package com.telvifen.util

/**
 * URL を既定のブラウザで開く ([BrowserLauncher] と同じ)
 */
object BrowserUtil {
    /**
     * Same rules as BrowserLauncher.open, including the parse of the string.
     */
    fun open(url: String) = BrowserLauncher.open(url)
}

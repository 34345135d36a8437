/*
 * Brings a CWindow to the front by delegating to GuiUtils.
 */
package com.telvifen.util

import com.telvifen.ui.window.CWindow

/**
 * ウィンドウの前面化
 */
object WindowUtil {
    fun requestWindowFocus(window: CWindow) = GuiUtils.requestWindowFocus(window)
}

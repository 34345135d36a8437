package com.telvifen.util

import com.telvifen.util.image2.DebugLogger

/**
 * キーの押下状態
 */
object KeyState {
    val instance get() = this

    /** コマンドキー (macOS は Command、それ以外は Ctrl) のキーコード */
    val commandKey: Int
        get() = GuiUtils.commandKeyCode

    /**
     * Delegates to DebugLogger.isKeyDown, always passing 0 as the second argument.
     */
    fun isPressed(keyCode: Int): Boolean = DebugLogger.isKeyDown(keyCode, 0)
}

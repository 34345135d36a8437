/*
 * Answers whether this process may drive the mouse and opens the settings pane to grant it, both
 * only on macOS. On any other platform the query answers true and the pane call does nothing.
 */
package com.telvifen.cubism.pfutils

import com.telvifen.util.ResourceUtils
import com.telvifen.util.log.AppLogger

/**
 * macOS のアクセシビリティ (マウス操作の許可) の確認と設定画面。macOS 以外では許可は要らない。
 */
object CubismPlatformUtils {
    /** マウスを動かす操作が許可されているか (macOS 以外では常に許可) */
    fun accessibilityEnabled(): Boolean {
        if (!ResourceUtils.isMac) return true
        return try {
            val process = ProcessBuilder(
                "osascript", "-e", "tell application \"System Events\" to get UI elements enabled"
            ).start()
            // Only the first output line is read. The answer counts as enabled only when the
            // script exits with 0 and that line, trimmed, is exactly true.
            val result = process.inputReader().readLine()
            process.waitFor() == 0 && result?.trim() == "true"
        } catch (e: Exception) {
            AppLogger.warn("cannot query accessibility : $e")
            // Any failure to launch or read the script is logged and reported as not allowed,
            // never as allowed.
            false
        }
    }

    /** macOS のアクセシビリティの設定画面を開く */
    fun showAccessibilityPreference() {
        if (!ResourceUtils.isMac) return
        try {
            ProcessBuilder("open", "x-apple.systempreferences:com.apple.preference.security?Privacy_Accessibility").start()
        } catch (e: Exception) {
            AppLogger.warn("cannot open accessibility preference : $e")
        }
    }
}

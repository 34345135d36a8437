/*
 * Answers GUI platform questions from the OS flags in ResourceUtils, and setupDialog combines them
 * to configure a dialog window.
 */
package com.telvifen.util

import com.telvifen.ui.window.CWindow
import java.awt.Dialog
import java.awt.Toolkit

/**
 * OS ごとに違う GUI の振る舞い
 */
object PlatformUtil {
    val instance get() = this

    fun isMac(): Boolean = ResourceUtils.isMac

    /** macOS では補助ダイアログを開いている間だけ常に手前に表示する */
    fun keepsDialogsOnTop(): Boolean = ResourceUtils.isMac

    /** Windows はタイトルバーが高く、ダイアログの高さに余白が要る */
    fun needsHeaderOffset(): Boolean = ResourceUtils.isWindows

    /**
     * Uses the same flag as needsHeaderOffset, so it is true only on Windows.
     */
    fun hasTallTitleBar(): Boolean = ResourceUtils.isWindows

    /** macOS では入力ダイアログを閉じた後のフォーカスの戻しをしない */
    fun isFocusRestoreDisabled(): Boolean = ResourceUtils.isMac

    /** OK ボタンを右に置く並び (macOS) */
    fun isOkButtonOnRight(): Boolean = ResourceUtils.isMac

    /** メニューのショートカットの修飾キー (macOS は Command、それ以外は Ctrl) */
    fun menuShortcutMask(): Int = Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx

    /** ダイアログの大きさ変更の可否を決め、macOS では常に手前に表示する */
    fun setupDialog(dialog: CWindow, resizable: Boolean) {
        // Does nothing when the CWindow has no underlying window; resizability is set only when
        // that window is a java.awt.Dialog.
        val window = dialog.jWindow ?: return
        (window as? Dialog)?.isResizable = resizable
        // Always-on-top is only switched on here, never off, and only on macOS.
        if (keepsDialogsOnTop()) window.isAlwaysOnTop = true
    }
}

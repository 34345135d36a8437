/*
 * Collects dialogs in one shared list through register; applyTo adds each of them, in registration
 * order, to the window shortcuts of the main frame's shortcut manager.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.CWindow

/**
 * ショートカット管理へ登録するダイアログのレジストリ。
 *
 * [register] で登録したダイアログを、[applyTo] で
 * [CEAppCtrl] のショートカット管理へまとめて登録する。
 */
object ShortcutRegistry {

    /**
     * 登録済みのダイアログ一覧。
     */
    private var dialogs: MutableList<CDialog> = ArrayList<CDialog>()

    /**
     * ダイアログを登録する。
     */
    fun register(dialog: CDialog) {
        // Duplicates are not filtered and the list only grows, so calling applyTo twice adds every
        // dialog again.
        dialogs.add(dialog)
    }

    /**
     * 登録済みのダイアログすべてを、
     * [CEAppCtrl.getMainFrameCtrl] のショートカット管理へ登録する。
     */
    fun applyTo(ctrl: CEAppCtrl) {
        val manager = ctrl.getMainFrameCtrl().getShortcutManager().getWindowShortcuts()
        for (dialog in dialogs) {
            manager.addWindow(dialog as CWindow)
        }
    }
}

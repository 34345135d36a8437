package com.telvifen.cubism.view.dialog

import com.telvifen.ui.window.CDialog

/**
 * 回転デフォーマの補間設定ダイアログ: the one shown, closed when the edit mode changes.
 */
object RotationDeformerInterpolationDialog {
    private var dialog: CDialog? = null

    /** Closes the dialog shown, if any. */
    fun closeDialog() {
        val d = dialog ?: return
        // Cleared before dispose, so a second call does nothing.
        dialog = null
        d.dispose()
    }
}

/*
 * Shows one modeless dialog for automatic mesh settings. The panel and dialog are created on first
 * show and reused afterwards. Each show forces the inspector to rebuild and starts polling, and
 * closing stops polling before hiding the window.
 */
package com.telvifen.cubism.doc.model.extension.meshGenerator.ui

import app.text.Messages
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.type.CPoint
import com.telvifen.ui.event.CKeyCode
import com.telvifen.ui.event.CKeyEvent
import com.telvifen.ui.window.CDialog

/**
 * メッシュの自動生成のダイアログ（モードレス、ひとつだけ）。選んだアートメッシュの生成の設定を表示し、
 * 変えると作り直す（[AutoMeshGenerate_PopupType.AutoGenerateMeshDialog]）。
 */
object AutoMeshGenerate_DialogType {
    /**
     * Returns the object itself.
     */
    val instance get() = this

    /** ダイアログの中身（開くまでは null） */
    var panel: AutoMeshGenerate_PopupType.AutoGenerateMeshDialog? = null
        private set

    private var dialog: CDialog? = null

    /** ダイアログを開く（[initialPoint] があればその位置に） */
    fun show(completePack: CECompletePack, initialPoint: CPoint? = null) {
        // The key handler and the close handler are attached once, when the panel and dialog are
        // first created.
        val content = panel ?: AutoMeshGenerate_PopupType.AutoGenerateMeshDialog(completePack).also { p ->
            panel = p
            p.setOnKeyPressed(generate_OnKeyPressed)
        }
        val d = dialog ?: CDialog(Messages.translate("CUB3-0607")).also { d ->
            d.setContentPane(content)
            d.setSize(360, 480)
            d.setOnWindowClosed(generate_OnWindowClosed)
            dialog = d
        }
        initialPoint?.let { d.setLocation(it.x, it.y) }
        // The last selection is cleared before updateInspector, both here and in reset, so the
        // panel treats the current selection as new.
        content.lastSelected = null
        content.updateInspector()
        content.startPolling()
        d.isVisible = true
    }

    /** Esc で閉じる */
    fun onKeyEvent(event: CKeyEvent) {
        if (event.keyCode == CKeyCode.VK_ESCAPE) closeDialog()
    }

    /** 選択が変わったなど: 表示を作り直させる */
    fun reset() {
        panel?.let {
            it.lastSelected = null
            it.updateInspector()
        }
    }

    fun closeDialog() {
        // Polling is stopped before the window is hidden.
        panel?.stopPolling()
        dialog?.isVisible = false
    }
}

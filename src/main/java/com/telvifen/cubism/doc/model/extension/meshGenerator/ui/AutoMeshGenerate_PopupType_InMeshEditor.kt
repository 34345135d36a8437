/*
 * Holds the auto-mesh settings dialog used from the mesh editor. Both the panel and the dialog are
 * created lazily on first access and then kept for reuse.
 */
package com.telvifen.cubism.doc.model.extension.meshGenerator.ui

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.ui.window.CDialog

/**
 * メッシュの編集中に開く自動生成の設定のダイアログ（閉じても隠すだけで、状態は保つ）。
 */
object AutoMeshGenerate_PopupType_InMeshEditor {
    private val panel: AutoMeshGenerate_PopupType.AutoGenerateMeshDialog by lazy {
        // The complete pack is read only once, at first access, and that panel is kept afterwards.
        AutoMeshGenerate_PopupType.AutoGenerateMeshDialog(CEAppCtrl.getInstance().completePack)
    }

    val dialog: CDialog by lazy {
        CDialog(Messages.translate("CUB3-0607")).also { d ->
            d.setContentPane(panel)
            d.setSize(360, 480)
            d.setOnWindowClosed(meshEditor_AutoGenerateMesh_OnWindowClosed)
        }
    }
}

/*
 * Holds the auto face slider dialog in one shared field. open builds a FaceDialog tied to the
 * model's source and shows it. closeIfDocumentChanged later compares that source with the pack's
 * current document, and closes the dialog and its parent once they no longer match.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.ui.window.AppDialog

/** 自動フェイスデフォーマーダイアログの状態を管理するオブジェクト */
object AutoFaceDialogManager {
    private var dialog: FaceDialog? = null

    /**
     * 自動フェイスデフォーマーダイアログを開きます。
     *
     * @param parentDialog 親ダイアログ
     * @param pack プロジェクトパック
     * @param model 対象モデル
     * @param partMap パーツマップ
     * @param alternateLabels ラベル名の代替を使用するかどうか
     */
    fun open(
        parentDialog: AppDialog?,
        pack: CECompletePack,
        model: CModel,
        partMap: Map<FaceSliderPart, FaceContext>,
        alternateLabels: Boolean
    ) {
        dialog = FaceDialog(
            parentDialog = parentDialog,
            pack = pack,
            modelSource = model.getSource(),
            partMap = partMap,
            alternateLabels = alternateLabels
        )
        dialog?.show()
    }

    /** 表示中のダイアログがある場合、現在のドキュメントが変更されたかチェックして必要に応じて閉じます。 */
    fun closeIfDocumentChanged() {
        dialog?.let { dlg ->
            if (dlg.pack.getCurrentDoc() == null) {
                close()
                return
            }
            val doc = dlg.pack.getCurrentDoc()
            // A document that is not a CModelingDocument gives null here, which never equals the
            // stored non-null source, so the dialog is closed in that case too.
            if ((doc as? CModelingDocument)?.getModelSource() != dlg.modelSource) {
                close()
                return
            }
        }
    }

    /** ダイアログを閉じます。 */
    private fun close() {
        // Passing true closes the parent dialog as well as the slider dialog.
        dialog?.setVisible(true)
        dialog = null
    }
}

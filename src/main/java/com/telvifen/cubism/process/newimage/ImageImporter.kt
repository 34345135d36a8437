/*
 * Imports an image file as an art mesh texture. Checks run in this order: file exists, modeling
 * view context, main edit mode, modeling document. A missing file or a wrong document type throws.
 * A wrong view or edit mode shows a message and returns. The dialog and the texture step run on
 * the UI thread. The dialog's keep-ratio choice is remembered in enabled for the next import.
 */
package com.telvifen.cubism.process.newimage

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.model.drawable.artMesh.ArtMeshTexture
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.graphics.CImageResource
import com.telvifen.graphics.CWritableImage
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import java.io.File

object ImageImporter {
    /** ダイアログで前回選択された値  */
    var enabled: Boolean = true

    /**
     * 画像読み込み
     *
     * @param ctrl CEAppCtrl
     * @param file 読み込むファイル
     */
    fun importImage(ctrl: CEAppCtrl, file: File) {
        if (!file.exists()) {
            throw IllegalStateException("file not found")
        }
        val viewContext: CEViewContext? = ctrl.completePack.currentViewContext
        if (viewContext !is CEViewContext_ModelingView) {
            //このViewContext では何もしない
            UUOption.showInformationOnFrame(Messages.translate("CUB3-0722"))
            return
        } else if (viewContext is CEViewContext_FormAnimationView) {
            UUOption.showInformationOnFrame(Messages.translate("CUB3-0722"))
            return
        }
        val currentEditMode = viewContext.doc.getCurrentEditMode()
        if (currentEditMode !is CModelingEditMode_Main) {
            //モデリング操作以外 -> メインモードに戻してください
            UUOption.showInformationOnFrame(Messages.translate("CUB3-0931"))
            return
        }

        // 画像ロード
        val source = CWritableImage.load(file)
        // Taken from ctrl, not from viewContext. The dialog uses this document's model source,
        // while the texture goes to viewContext.doc's model source.
        val currentDoc: IDocument? = ctrl.currentDoc

        // -- 得られたIDocumentの型が予想したのと違う場合。たとえばProjectDocumentを予想したらRuleDocumentだった等
        // そのような場合、このViewContextが置かれている context が正しくないか、documentが正しく取得できていないか
        // のいずれかの問題があるはず。
        if (currentDoc !is CModelingDocument) {
            throw UnsupportedOperationException("not implemented : ")
        }

        // Runs the block on the UI thread and waits for it to finish.
        UiThreads.invokeAndReturn {
            val dialog = NewImageProcess(currentDoc.getModelSource())
            // enabled sets the dialog's initial keep-ratio state; true means the user confirmed.
            if (dialog.showDialog(GuiUtils.getTopFrame(), enabled, source.width, source.height)) {
                // The file name without its extension is passed twice, so "face.png" gives "face"
                // for both.
                ArtMeshTexture.applyTexture(
                    ctrl,
                    viewContext.doc.getModelSource(),
                    CImageResource(source),
                    file,
                    file.nameWithoutExtension,
                    file.nameWithoutExtension,
                    dialog.getKeepRatio(),
                    currentEditMode
                )
                // Saved only on confirm, so a cancel keeps the previous choice.
                enabled = dialog.getKeepRatio()
            }

            // The palette update and repaint run whether or not the dialog was confirmed.
            ctrl.getCompletePack().updatePartPalette()
            ctrl.getCompletePack().repaintCanvas()
        }
    }

}

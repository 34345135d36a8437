/*
 * A single in-memory slot holds the last copied set of parameter values, and paste writes it back
 * into the current edit mode. Copy and paste both refuse to act while the modeling main mode shows
 * the form animation view: they show an information message and return. Otherwise they read or
 * write the current edit mode's values only in modeling or scene mode. Both then ask the update
 * manager to refresh parameters and repaint the canvas. The private clipboard field is the only
 * shared state, and paste needs an earlier successful copy.
 */
package com.telvifen.cubism.appCtrlImpl.ui.copyParamSet

import app.text.Messages

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.ACEditMode
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.animation.CSceneEditMode
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.util.UUOption

/**
 * メモリー内部のパラメータの値のクリップボード
 */
object ParamValueClipboard {
    /**
     * Returns the object itself, so callers using an instance accessor reach the same singleton.
     */
    val instance get() = this
    // メモリー内部のクリップボード
    private var clipboard: ParamValueInfo? = null

    /**
     * モデリングの「フォームアニメーション」かどうかを返す
     */
    private fun isModelingFormAnimation(ceCompletePack: CECompletePack): Boolean {
        return (ceCompletePack.currentEditMode is CModelingEditMode_Main &&
                ceCompletePack.currentViewContext is CEViewContext_FormAnimationView)
    }

    /**
     *  モデリングorアニメーションモードかどうかを返す
     */
    private fun isModelingOrSceneMode(document: IDocument?): Boolean {
        // With a null document both safe calls give null, which is an instance of neither type, so
        // the result is false.
        return document?.currentEditMode is CModelingEditMode_Main ||
                document?.currentEditMode is CSceneEditMode
    }

    /**
     * パラメータの値をクリップボードにコピーする
     *
     * @param ctrl  CubismEditorController
     * @param document      現在のドキュメント
     */
    fun copyParamValues(ctrl: CEAppCtrl, document: IDocument?) {
        val ceCompletePack = ctrl.completePack

        if (isModelingFormAnimation(ceCompletePack)) {
            UUOption.showInformation(Messages.translate("CUB3-3048"))
            return
        }

        if (isModelingOrSceneMode(document)) {
            // The mode check above returns false for a null document, so the !! cannot fail on a
            // null document here.
            val paramValueInfo = (document?.currentEditMode!! as ACEditMode).paramValueInfo
            // A null value keeps the earlier clipboard content instead of clearing it.
            if (paramValueInfo != null) {
                clipboard = paramValueInfo
            }
        }

        // The refresh runs even when nothing was copied, for example in a mode other than modeling
        // or scene.
        ctrl.updateManager.updateParameter()
        ctrl.updateManager.repaintCanvas()
    }

    /**
     * 直前にコピーしたパラメータの値を貼り付ける
     */
    fun pasteParamValues(ctrl: CEAppCtrl, document: IDocument?) {
        val ceCompletePack = ctrl.completePack

        if (isModelingFormAnimation(ceCompletePack)) {
            UUOption.showInformation(Messages.translate("CUB3-3048"))
            return
        }

        // The return inside run leaves pasteParamValues itself, so no refresh happens when nothing
        // has been copied.
        val paramValueInfo = clipboard ?: run {
            UUOption.showInformation(Messages.translate("CUB3-3049"))
            return
        }

        // Outside modeling or scene mode the stored values are not applied, but the refresh below
        // still runs.
        if (isModelingOrSceneMode(document)) {
            (document?.currentEditMode!! as ACEditMode).paramValueInfo = paramValueInfo
        }

        ctrl.updateManager.updateParameter()
        ctrl.updateManager.repaintCanvas()
    }
}

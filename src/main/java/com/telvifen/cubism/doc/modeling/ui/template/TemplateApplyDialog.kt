/*
 * Opens the template application window by handing the pack and frame to
 * TemplateApplyController.open.
 */
package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.ui.window.CFrame

/** テンプレート適用ダイアログを開く (the modeling menu's entry). */
object TemplateApplyDialog {
    /**
     * Returns this same object, so callers can reach it through instance.
     */
    val instance get() = this

    fun show(pack: CECompletePack, frame: CFrame) {
        TemplateApplyController.open(pack, frame)
    }
}

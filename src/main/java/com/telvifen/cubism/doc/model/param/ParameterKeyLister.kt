/*
 * Builds a text with one line per parameter listing the key values found in the current modeling
 * document, and shows it as a message. Nothing happens when the current document is not a modeling
 * document.
 */
package com.telvifen.cubism.doc.model.param

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.util.UUOption

/**
 * パラメータの道具: いま開いているモデルの、パラメータごとのキー（キーフォームグリッドと
 * モーフターゲットのキー）の一覧を示す。
 */
object ParameterKeyLister {
    fun execute(ctrl: CEAppCtrl) {
        val modelSource = (ctrl.currentDoc as? CModelingDocument)?.modelSource ?: return
        UUOption.showMessage(describeKeys(modelSource))
    }

    /** パラメータごとに、ID・名前と使われているキーの値を一行ずつ */
    fun describeKeys(modelSource: CModelSource): String {
        val keys = modelSource.handler.collectKeyformValues()
        // A parameter with no keys is shown with a dash.
        return modelSource.parameterSourceSet.joinToString("\n") { p ->
            val values = keys[p.id].orEmpty()
            "${p.id.idString} (${p.name}) : " + if (values.isEmpty()) "-" else values.joinToString(", ")
        }
    }
}

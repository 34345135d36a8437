/*
 * Deferred start of a shape transfer between the given template pairs, run when an ActionCallback
 * is passed in. It first hands that callback to the editor context through onActionStarted. Then
 * it passes the pairs, both templates, the transform and the apply order to
 * TemplateUtil.applyMeshPairs. The editor is notified before any pair is applied.
 */
package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.doc.modeling.ui.template.meshBake.TemplateEditContext
import com.telvifen.cubism.doc.modeling.ui.template.pair.TemplatePair
import com.telvifen.cubism.doc.modeling.ui.template.settings.ApplyOrder
import com.telvifen.type.CAffine
import com.telvifen.util.async.ActionCallback

/**
 * 指定されたペア同士の形状の転写を開始する
 */
internal class PairTransferStarter(
        private val editor: TemplateEditContext, private val pairs: List<TemplatePair>, private val first: ModelTemplate, private val second: ModelTemplate,
        private val transform: CAffine, private val target: ApplyOrder) : (ActionCallback) -> Unit {
    override fun invoke(actionCallback: ActionCallback) {
        editor.onActionStarted(actionCallback)
        TemplateUtil.applyMeshPairs(pairs, actionCallback, first, second, editor, transform, target)
    }


}

package com.telvifen.cubism.doc.model.deformer.rotation

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.deformer.RotationDeformerFactory
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.type.CDeformerGuid

/**
 * デフォーマ [guid] の、いまのパラメータでのフォーム（補間したフォームの複製）。
 * デフォーマが見つからなければ null。
 */
fun RotationDeformerFactory.createForm(guid: CDeformerGuid, context: ActionContext2): ACForm? =
    context.model().getDeformer(guid)?.interpolatedForm?.copy()

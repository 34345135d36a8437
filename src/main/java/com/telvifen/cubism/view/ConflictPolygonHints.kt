/*
 * Shows a hint in the modeling view when the model's art meshes produce a conflict message.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.drawable.ConflictPolygon.ConflictPolygonHint
import com.telvifen.cubism.view.context.CEViewContext_ModelingView

/**
 * 描画順の衝突があれば、モデリングビュー [view] に知らせを出す。
 */
fun ConflictPolygonHint.show(cmodel: CModel, view: CEViewContext_ModelingView) {
    // A null message means there is nothing to report, so no hint is shown.
    val message = messageFor(cmodel.allArtMeshes) ?: return
    view.showHint(message, 1.0f, ConflictPolygonHint.HINT_KEY)
}

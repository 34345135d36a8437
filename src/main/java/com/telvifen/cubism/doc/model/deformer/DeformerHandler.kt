/*
 * Ties a deformer source to the parameter-controllable handler base, giving it both the source and
 * a selection built once, when the handler is constructed.
 */
package com.telvifen.cubism.doc.model.deformer

import com.telvifen.cubism.doc.model.ACParameterControllableHandler
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection

/**
 * デフォーマの編集（設定・キーフォーム・グリッドの Undo と、親のデフォーマの付け替え）。
 *
 * @param createSelection このデフォーマの選択状態を作る
 */
class DeformerHandler(
    private val deformerSource: ACDeformerSource,
    createSelection: (DeformerHandler) -> ACDeformerSelection
) : ACParameterControllableHandler() {

    /**
     * The factory passed in is called once, with this handler as its argument, and its result is
     * kept for the handler's lifetime.
     */
    private val deformerSelection: ACDeformerSelection = createSelection(this)

    override fun getSource(): ACParameterControllableSource = deformerSource

    override fun getSelection(): ACParameterControllableSelection = deformerSelection
}

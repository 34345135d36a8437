/*
 * Run after an undo or redo of the group edit: reloads the model's parameter instances first, then
 * refreshes the palette list from them.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import com.telvifen.cubism.view.palette.parameter.ParameterPalette
import jp.lanlanex.ui.event.UiEvent

// アンドゥ・リドゥ実行
// listenerをセットする
internal class UndoRedoParamListener(
    private val palette: ParameterPalette,
) : Function1<UiEvent, Unit> {
    override fun invoke(e: UiEvent) {
        onUndoRedo(e)
    }

    fun onUndoRedo(e: UiEvent) {
        palette.modelDocument.source.updateParamInstance()
        palette.updateList(true)
    }
}

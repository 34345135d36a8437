/*
 * Adds undo steps for an extended-interpolation extension to a caller-supplied GroupUndo. Both
 * methods add a SimpleUndo for the extension and a listener that notifies
 * ExtendedInterpolationActions about the owner on each undo or redo. The grid-source variant first
 * adds the owner handler's undo for keyform grid source edits.
 */
package com.telvifen.cubism.doc.model.interpolator.extendedInterpolation

import com.telvifen.undo.GroupUndo
import com.telvifen.undo.SimpleUndo
import jp.lanlanex.ui.event.UiEvent

/**
 * CExtendedInterpolationExtension に対するUndoを生成するヘルパークラスです。
 */
internal class ExtensionUndoHelper(val extension: CExtendedInterpolationExtension) {
    
    /**Undoを作成します。*/
    fun applyGridSourceWithUndo(
        undo: GroupUndo,
        name: String,
        invalidateInspector: Boolean) {
        undo += extension.owner.handler.createUndo_forKeyformGridSourceEdit(name)
        undo += SimpleUndo(name, extension)
        
        // invalidateInspector is captured here and reused on every undo and redo, so the inspector
        // refresh choice is fixed when the undo is built.
        undo.addUndoRedoListener { undoRedoEvent: UiEvent ->
            ExtendedInterpolationActions.instance.notifyChanged(extension.owner, invalidateInspector)
        }
    }

//---------------------------------------------------------------------------------------
    
    /** キーフォームグリッドを除いたUndoを生成します。 */
    fun applyWithUndo(
        undo: GroupUndo,
        name: String = "",
        invalidateInspector: Boolean)
    {
        undo += SimpleUndo(name, extension)

        undo.addUndoRedoListener { undoRedoEvent: UiEvent ->
            ExtendedInterpolationActions.instance.notifyChanged(extension.owner, invalidateInspector)
        }
    }
}

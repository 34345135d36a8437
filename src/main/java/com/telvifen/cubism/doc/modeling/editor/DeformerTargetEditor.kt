/*
 * Changes the target deformer of a parameter-controllable source inside an undo group. The group
 * is either supplied by the caller or opened here. Only when it is opened here does this code
 * close the edit, refresh the views and register a listener that repeats the refresh on undo or
 * redo.
 */
package com.telvifen.cubism.doc.modeling.editor

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Base
import com.telvifen.type.CDeformerGuid
import com.telvifen.undo.GroupUndo

class DeformerTargetEditor(
    private val editor: CModelingEditMode_Base
) {

    /**
     * Change the parent deformer.
     */
    fun applyTargetDeformer(
        model: CModel,
        source: ACParameterControllableSource,
        guid: CDeformerGuid,
        undo: GroupUndo?
    ) {
        // A caller-supplied group is reused, so this change joins that caller's larger edit.
        val undoable = undo ?: editor.beginEdit(Messages.translate("CUB3-0336"))
        undoable += source.handler.changeTargetDeformer(model, guid)

        // A supplied group belongs to its caller, who ends the edit and refreshes, so this branch
        // only runs for an edit opened above.
        if (undo == null) {
            // Undoing or redoing the deformer change needs the same view refresh as applying it.
            undoable.addUndoRedoListener {
                refreshViews(model, this)
            }

            editor.endEdit()
            refreshViews(model, this)
        }
    }

    private companion object {
        /**
         * The model instances are updated before the palette, the canvas and the inspector are
         * redrawn from them.
         */
        private fun refreshViews(model: CModel, editor: DeformerTargetEditor) {
            model.source.updateModelInstances()
            editor.editor.completePack.updateDeformerPalette()
            editor.editor.doc.completePack.repaintCanvas()
            editor.editor.completePack.updateInspector()
        }
    }

}

/*
 * Undoable edit that deletes an atlas and mirrors AddAtlasEdit. Redo saves the atlas's current
 * position and removes it from the model's list. Undo reinserts the same object at that saved
 * position with insertOrAppend.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.edits

import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.AtlasList
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.TAE_DataModel
import com.telvifen.util.insertOrAppend
import javax.swing.undo.CannotRedoException
import jp.lanlanex.ui.undo.UndoableEditBase

class DeleteAtlasEdit(
    private val model: TAE_DataModel,
    private var atlas: AtlasList,
) : UndoableEditBase("Delete Atlas") {
    companion object {
        private val key = Any()
    }

    /**
     * This stays -1 until a redo records the position, so an undo before any redo passes -1 to
     * insertOrAppend.
     */
    private var index = -1

    override fun undo() {
        if (!this.canUndo()) {
            throw CannotRedoException()
        } else {
            val atlas = this.atlas
            val atlases = this.model.atlases()
            val index = this.index
            atlases.insertOrAppend(atlas, index)
            undone = true
            done = false
            notifyUndoRedo(undone)
        }
    }

    override fun redo() {
        if (!this.canRedo()) {
            throw CannotRedoException()
        } else {
            // The index is captured before the removal because indexOf cannot find the atlas
            // afterwards.
            this.index = this.model.atlases().indexOf(this.atlas)
            this.model.atlases().remove(atlas)
            undone = false
            done = true
            notifyUndoRedo(false)
        }
    }
}

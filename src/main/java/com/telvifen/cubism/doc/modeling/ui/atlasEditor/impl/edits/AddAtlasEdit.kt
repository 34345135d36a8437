/*
 * Undoable edit that adds an atlas to the model's atlas list. Undo finds where the atlas currently
 * sits, saves that index and removes the atlas. Redo reinserts the same atlas object at the saved
 * index with insertOrAppend. The index given to the constructor is used only by a redo that runs
 * before any undo.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.edits

import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.AtlasList
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.TAE_DataModel
import com.telvifen.util.insertOrAppend
import javax.swing.undo.CannotRedoException
import jp.lanlanex.ui.undo.UndoableEditBase

class AddAtlasEdit(
    private val model: TAE_DataModel,
    private var atlas: AtlasList,
    private var index: Int,
) : UndoableEditBase("Add Atlas") {
    companion object {
        private val key = Any()
    }

    override fun undo() {
        if (!this.canUndo()) {
            throw CannotRedoException()
        } else {
            // This is read before the removal because indexOf no longer finds the atlas once it is
            // gone.
            this.index = this.model.atlases().indexOf(this.atlas)
            this.model.atlases().remove(atlas)
            undone = true
            done = false
            notifyUndoRedo(undone)
        }
    }

    override fun redo() {
        if (!this.canRedo()) {
            throw CannotRedoException()
        } else {
            val atlas = this.atlas
            val atlases = this.model.atlases()
            val index = this.index
            atlases.insertOrAppend(atlas, index)
            undone = false
            done = true
            notifyUndoRedo(false)
        }
    }
}

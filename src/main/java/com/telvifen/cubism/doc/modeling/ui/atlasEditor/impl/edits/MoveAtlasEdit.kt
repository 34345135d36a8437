/*
 * Undoable edit that reorders entries inside one AtlasList by calling its move. Undo and redo each
 * apply their own from/to pair exactly as the caller supplied it. Nothing here checks that one
 * pair reverses the other. The edit's title comes from a translated message.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.edits

import app.text.Messages
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.AtlasList
import javax.swing.undo.CannotRedoException
import jp.lanlanex.ui.undo.UndoableEditBase

class MoveAtlasEdit(
    private var atlas: AtlasList,
    private var undoFrom: Int,
    private var undoTo: Int,
    private var redoFrom: Int,
    private var redoTo: Int,
) : UndoableEditBase(
    Messages
        .translate("CUB3-0970")
) {
    companion object {
        private val key = Any()
    }

    override fun undo() {
        if (!this.canUndo()) {
            throw CannotRedoException()
        } else {
            // Undo uses only the undo pair, so it does not need to work out the reverse of the
            // redo move.
            this.atlas.move(this.undoFrom, this.undoTo)
            undone = true
            done = false
            notifyUndoRedo(undone)
        }
    }

    override fun redo() {
        if (!this.canRedo()) {
            throw CannotRedoException()
        } else {
            this.atlas.move(this.redoFrom, this.redoTo)
            undone = false
            done = true
            notifyUndoRedo(false)
        }
    }
}

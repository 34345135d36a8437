/*
 * Adapts an ACUndoable to Swing's UndoableEdit interface. All three presentation names return
 * undoName, every edit reports itself as significant, and the undo, redo, can and die calls pass
 * straight through to the wrapped object.
 */
package com.telvifen.undo

import javax.swing.undo.UndoableEdit

fun toUndoableEdit(undoable: ACUndoable): UndoableEdit {
    return object : UndoableEdit {

        override fun getPresentationName(): String {
            return undoable.undoName
        }

        override fun getRedoPresentationName(): String {
            return undoable.undoName
        }

        override fun getUndoPresentationName(): String {
            return undoable.undoName
        }

        /**
         * Returning false here and from addEdit means the adapter never merges with other edits,
         * so each wrapped step stays a separate entry in a Swing undo history.
         */
        override fun replaceEdit(anEdit: UndoableEdit?): Boolean {
            return false
        }

        override fun isSignificant(): Boolean {
            return true
        }

        override fun canRedo(): Boolean {
            return undoable.canRedo;
        }

        override fun canUndo(): Boolean {
            return undoable.canUndo;
        }

        override fun die() {
            return undoable.die();
        }

        override fun addEdit(anEdit: UndoableEdit?): Boolean {
            return false;
        }

        override fun redo() {
            undoable.redo()
        }

        override fun undo() {
            undoable.undo()
        }

    }
}

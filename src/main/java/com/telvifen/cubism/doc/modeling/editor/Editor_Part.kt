package com.telvifen.cubism.doc.modeling.editor

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.undo.ACSimpleUndoable
import com.telvifen.undo.ACUndoable

/**
 * Changes of the children of a part, each made at once and returned as an undoable.
 */
object Editor_Part {
    /** Makes [child] the child of [parent] at [index] (at the end for -1). */
    fun insertChild(parent: CPartSource, child: ACParameterControllableSource, index: Int): ACUndoable =
        Undo_InsertOrRemoveChild(parent, child, index, true).forceRedo()

    /** Takes [child] from the children of [parent]; a null child changes nothing. */
    fun removeChild(parent: CPartSource, child: ACParameterControllableSource?): ACUndoable? {
        if (child == null) return null
        // The index is read while the child is still there, so undoing the removal puts it back in
        // the same place.
        return Undo_InsertOrRemoveChild(parent, child, parent.indexOf(child.guid), false).forceRedo()
    }

    /**
     * Insertion ([isInsert]) or removal of a child; undo does the opposite, putting a removed
     * child back where it was.
     */
    class Undo_InsertOrRemoveChild(
        private var parent: CPartSource?,
        private var child: ACParameterControllableSource?,
        private var index: Int,
        private val isInsert: Boolean
    ) : ACSimpleUndoable(if (isInsert) "Insert Child" else "Remove Child") {

        override fun redo() {
            // Calling redo twice in a row throws IllegalStateException instead of applying the
            // change again.
            check(canRedo) { "not redoable" }
            if (isInsert) insert() else remove()
            set_undoable(true)
            set_redoable(false)
            fireUndoRedoEvent(false)
        }

        override fun undo() {
            // An undo without a redo before it throws in the same way.
            check(canUndo) { "not undoable" }
            if (isInsert) remove() else insert()
            set_undoable(false)
            set_redoable(true)
            fireUndoRedoEvent(true)
        }

        /**
         * For an insertion: whether the child was in the model before (added there by an undoable
         * of its own, as [com.telvifen.cubism.doc.model.ModelHandler.addObjectUndo] does, recorded
         * before this one). Undoing the insertion then leaves it in the model for that undoable.
         */
        private var wasInModel = false

        private fun insert() {
            val p = parent!!
            val c = child!!
            // Read before addChild and again on each redo, so it tells whether the child was in
            // the model before this insertion.
            if (isInsert) wasInModel = p._modelSource?.getObject(c.guid) === c
            p.addChild(c, index)
        }

        private fun remove() {
            val p = parent!!
            val c = child!!
            // The place is kept so that putting the child back restores the order.
            index = p.indexOf(c.guid)
            // When undoing an insertion of a child that was already in the model, false is passed
            // so the child stays there for its own undoable; in every other case, true is passed.
            p.removeChild(c, !(isInsert && wasInModel))
        }

        override fun die() {
            super.die()
            // After die, undo or redo fails at the !! checks instead of touching the part.
            parent = null
            child = null
        }
    }
}

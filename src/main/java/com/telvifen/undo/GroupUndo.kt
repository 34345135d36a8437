package com.telvifen.undo

import com.telvifen.doc.selection.ISelection
import com.telvifen.doc.selection.ISelector
import com.telvifen.doc.selection.PointSelector
import javax.swing.undo.CannotRedoException
import javax.swing.undo.CannotUndoException

/**
 * Several undoables taken back and made again as one step.
 *
 * The edits are added after they have been made (`group += edit`). Undo takes them back in
 * reverse order, redo makes them again in the order they were added; the group's own listeners
 * run after all of them.
 *
 * @param undoName name shown in the history
 * @param selectorSource gives the selector whose state [addSelectionEdit] records (an edit mode
 *  passes its own)
 */
open class GroupUndo(
    undoName: String = "Group",
    private val selectorSource: (() -> ISelector)? = null,
) : ACUndoable(undoName) {

    /**
     * Kept in add order; undo walks it backwards and redo forwards.
     */
    private val edits = ArrayList<ACUndoable>()

    /**
     * State kept by the edit mode when the edit begins; restored after an undo.
     */
    val preOptionalStates: HashMap<Any?, Any> = HashMap()

    /**
     * State kept when the edit ends (or set by the editing code); restored after a redo.
     */
    val postOptionalStates: HashMap<Any?, Any> = HashMap()

    fun getEditList(): List<ACUndoable> = edits

    /** Number of edits in the group. (Kotlin callers may also use [getEditCount].) */
    val editCount: Int
        @JvmName("editCountValue") get() = edits.size

    fun getEditCount(): Int = edits.size

    /**
     * Adds [edit] to the group; a null edit is ignored. With [alreadyDone] false the edit is
     * performed now (see [forceRedo]) before it is added.
     */
    fun addEdit(edit: ACUndoable?, alreadyDone: Boolean = true) {
        if (edit == null) return
        // Performed before adding, so an edit whose redo throws is not added.
        if (!alreadyDone) edit.forceRedo()
        edits.add(edit)
    }

    operator fun plusAssign(edit: ACUndoable?) {
        addEdit(edit)
    }

    /**
     * Records the current selection (objects and their selected points), so that undo brings it
     * back; redo brings back the selection found when the undo was made.
     */
    fun addSelectionEdit() {
        // Needs a selectorSource; without one this throws IllegalStateException.
        val selector = selectorSource?.invoke()
            ?: throw IllegalStateException("no selector for the selection edit of $undoName")
        // SelectionEdit captures the selection when it is built, so call this while the selection
        // to restore is current.
        addEdit(SelectionEdit(selector))
    }

    override fun undo() {
        if (!canUndo) throw CannotUndoException()
        fireWillExecuteUndoRedoEvent(true)
        // Backwards, so each edit is undone on the state it left.
        for (edit in edits.asReversed()) {
            // Edits that cannot be undone are skipped; they do not fail the group.
            if (edit.canUndo) edit.undo()
        }
        // The group's flags change only after every child ran; if a child throws, they stay as
        // they were.
        set_undoable(false)
        set_redoable(true)
        fireUndoRedoEvent(true)
    }

    override fun redo() {
        if (!canRedo) throw CannotRedoException()
        fireWillExecuteUndoRedoEvent(false)
        for (edit in edits) {
            if (edit.canRedo) edit.redo()
        }
        set_undoable(true)
        set_redoable(false)
        fireUndoRedoEvent(false)
    }

    override fun die() {
        // Children are released before the group's own flags and listeners.
        for (edit in edits) edit.die()
        edits.clear()
        preOptionalStates.clear()
        postOptionalStates.clear()
        super.die()
    }

    /**
     * The selection of [selector] as it was when the edit was made.
     */
    private class SelectionEdit(private var selector: ISelector?) : ACUndoable("Selection") {

        /**
         * Captured in the initializer, so the selector must be non-null when built.
         */
        private var beforeState: List<Pair<ISelection, PointSelector?>>? = capture()
        private var afterState: List<Pair<ISelection, PointSelector?>>? = null

        private fun capture(): List<Pair<ISelection, PointSelector?>> =
            selector!!.getSelected().map { it to it.pointSelector?.deepCopy() as PointSelector? }

        private fun restore(state: List<Pair<ISelection, PointSelector?>>) {
            val selector = selector!!
            // Cleared first, then the selections are added back in the stored order.
            selector.clearSelection()
            for ((selection, points) in state) {
                selector.addSelected(selection)
                if (points != null) selection.pointSelector?.reinit(points)
            }
        }

        override fun undo() {
            // The current selection is kept before restoring so that redo can come back to it.
            afterState = capture()
            restore(beforeState!!)
            set_undoable(false)
            set_redoable(true)
            fireUndoRedoEvent(true)
        }

        override fun redo() {
            // Before any undo there is no afterState, so forceRedo on a fresh edit leaves the
            // selection as it is.
            afterState?.let {
                beforeState = capture()
                restore(it)
            }
            set_undoable(true)
            set_redoable(false)
            fireUndoRedoEvent(false)
        }

        override fun die() {
            super.die()
            selector = null
            beforeState = null
            afterState = null
        }
    }
}

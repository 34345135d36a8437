package com.telvifen.cubism.doc

import com.telvifen.cubism.appCtrlImpl.ui.copyParamSet.ParamValueInfo
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.doc.IEditMode
import com.telvifen.undo.GroupUndo
import com.telvifen.undo.UndoEventUtil
import jp.lanlanex.ui.event.UiEvent

/**
 * Base of the edit modes of a document: it brackets the edits ([beginEdit] / [endEdit]) and
 * records each one as a [GroupUndo] in the undo history.
 *
 * Beside the edits in the group, a mode keeps state of its own with every edit (for example the
 * parameter values): [captureOptionalState] stores it when the edit begins and ends, and
 * [restoreOptionalState] brings it back after an undo or a redo.
 */
abstract class ACEditMode(val completePack: CECompletePack, doc: IDocument) : IEditMode {

    /**
     * Subclasses may override this to give a more specific document type.
     */
    open val doc: IDocument = doc

    /**
     * The group of the edit under way, from [beginEdit] until [endEdit]; null between edits.
     */
    var currentUndo: GroupUndo? = null
        private set

    /** The group of the open edit; null when no edit is open. */
    @JvmName("currentUndoFunc")
    fun getCurrentUndo(): GroupUndo? = currentUndo

    /** Depth of nested [beginEdit] calls; the outermost [endEdit] closes the edit. */
    private var editDepth = 0

    /** Set by a nested `endEdit(true)`: the outermost [endEdit] then cancels the edit. */
    private var cancelRequested = false

    /** Update functions of nested [endEdit] calls, run when the outermost call closes the edit. */
    private val nestedUpdates = ArrayList<(UiEvent) -> Unit>()

    /**
     * Parameter values to copy and paste between models. This base keeps the last value set; modes
     * that hold a model override it to read and apply the model's own values.
     */
    open var paramValueInfo: ParamValueInfo? = null

    /**
     * Stores the mode's own state into [capturedData]; called when an edit begins (into
     * [GroupUndo.preOptionalStates]) and when it ends (into [GroupUndo.postOptionalStates]).
     */
    abstract fun captureOptionalState(undo: GroupUndo, capturedData: HashMap<Any?, Any>)

    /**
     * Brings back the state stored by [captureOptionalState]: the begin state after an undo, the
     * end state after a redo.
     */
    abstract fun restoreOptionalState(evt: UiEvent, undo: GroupUndo, data: HashMap<Any?, Any>)

    override fun isEditing(): Boolean = currentUndo != null

    /**
     * Marks the document of this mode as changed now.
     */
    open fun updateLastModifiedTime() {
        // Every edit mode that calls this marks the same document.
        doc.updateLastModifiedTime()
    }

    /**
     * Opens an edit; a call made while an edit is open joins that edit and returns its group.
     */
    override fun beginEdit(editName: String): GroupUndo {
        // A nested call adds one to the depth and shares the outer group. Its name is ignored.
        currentUndo?.let {
            editDepth++
            return it
        }
        val undo = GroupUndo(editName) { selector }
        // Captured before any change of the edit, as the state an undo brings back.
        captureOptionalState(undo, undo.preOptionalStates)
        // Registered first, so the state is back before the listeners of the editing code run.
        undo.addUndoRedoListener { e ->
            restoreOptionalState(e, undo, if (UndoEventUtil.isRedo(e)) undo.postOptionalStates else undo.preOptionalStates)
        }
        currentUndo = undo
        // For example begin, begin, end(true), end(false) gives depths 1, 2, 1, 0, and the edit is
        // cancelled at the last call.
        editDepth = 1
        return undo
    }

    /**
     * Closes the edit opened by [beginEdit]. Confirmed, the group goes into the undo history and
     * [updateFunc] runs now (with a confirmed event) and after every undo and redo of it.
     * Cancelled, the changes of the group are taken back, the group is dropped and [updateFunc]
     * runs once with an event that is not confirmed.
     *
     * @return true when the edit was recorded; false when it was cancelled, when no edit was open,
     *  and for a nested call (the outermost call records the edit)
     */
    override fun endEdit(cancel: Boolean, updateFunc: ((UiEvent) -> Unit)?): Boolean {
        val undo = currentUndo ?: return false
        if (editDepth > 1) {
            // A nested call only records its cancel and its update. The outermost call acts on
            // both.
            editDepth--
            if (cancel) cancelRequested = true
            if (updateFunc != null) nestedUpdates.add(updateFunc)
            return false
        }
        // Cleared before the group is undone, so isEditing() is false while its listeners run.
        currentUndo = null
        editDepth = 0
        // The nested updates run first, in the order their calls ended, and the outermost update
        // runs last.
        val updates = nestedUpdates.toList() + listOfNotNull(updateFunc)
        nestedUpdates.clear()
        if (cancel || cancelRequested) {
            cancelRequested = false
            // Taking back the changes runs the listener registered in beginEdit, which restores
            // the begin state.
            if (undo.canUndo) undo.undo()
            undo.die()
            val event = UiEvent(this, false, false)
            for (update in updates) update(event)
            return false
        }
        val captured = HashMap<Any?, Any>()
        // This is the end state, captured after all changes of the edit, which a redo brings back.
        captureOptionalState(undo, captured)
        // What the editing code has put in the end state itself takes precedence.
        for ((key, value) in captured) undo.postOptionalStates.putIfAbsent(key, value)
        // The group enters the history before its updates run and register for later undos and
        // redos.
        getLinkedUndoManager().addEdit(undo)
        for (update in updates) undo.doUpdate_and_addUndoRedoListener(update)
        return true
    }
}

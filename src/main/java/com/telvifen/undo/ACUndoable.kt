package com.telvifen.undo

import jp.lanlanex.ui.event.UiEvent

/**
 * One step of the undo history.
 *
 * A new undoable is taken to hold a change that has already been made: it can be undone, not
 * redone. Subclasses do the work in [undo] and [redo], keep the two flags in step with
 * [set_undoable] / [set_redoable] (or override [canUndo] / [canRedo]) and call
 * [fireUndoRedoEvent] when a step is done, so that the listeners can refresh what shows the data.
 *
 * @param undoName name shown in the history and the menus
 */
abstract class ACUndoable(undoName: String = "") {

    /**
     * Name shown in the history and the menus. (Kotlin callers may also use [getUndoName].)
     */
    @get:JvmName("undoNameValue")
    var undoName: String = undoName

    /**
     * A new step counts as done: undo allowed, redo not.
     */
    private var undoable = true
    private var redoable = false

    private val undoRedoListeners = ArrayList<(UiEvent) -> Unit>()
    private val willExecuteListeners = ArrayList<(UiEvent) -> Unit>()

    open val canUndo: Boolean
        get() = undoable

    open val canRedo: Boolean
        get() = redoable

    fun getUndoName(): String = undoName

    fun set_undoable(undoable: Boolean) {
        this.undoable = undoable
    }

    fun set_redoable(redoable: Boolean) {
        this.redoable = redoable
    }

    /**
     * Takes the change back; afterwards only [redo] is allowed.
     */
    abstract fun undo()

    /**
     * Makes the change again; afterwards only [undo] is allowed.
     */
    abstract fun redo()

    /**
     * Performs the change now through [redo] (also for an undoable built in the not yet done state)
     * and returns this undoable, so it can be added to a group in one expression.
     */
    fun forceRedo(): ACUndoable {
        // Set first, since the redo of subclasses checks canRedo and throws while it is false.
        set_redoable(true)
        redo()
        return this
    }

    /**
     * Releases the undoable: neither undo nor redo is allowed afterwards and the listeners are
     * dropped. Subclasses also drop the data they hold.
     */
    open fun die() {
        // With both flags off, a manager's canUndo and canRedo are false for this step.
        set_undoable(false)
        set_redoable(false)
        undoRedoListeners.clear()
        willExecuteListeners.clear()
    }

    /**
     * [listener] runs after every undo and redo of this step; [UndoEventUtil.isRedo] tells the two
     * apart.
     */
    fun addUndoRedoListener(listener: (UiEvent) -> Unit) {
        undoRedoListeners.add(listener)
    }

    /**
     * Runs [listener] once now (with a confirmed event), then after every undo and redo.
     */
    fun doUpdate_and_addUndoRedoListener(listener: (UiEvent) -> Unit) {
        // Called before it is added, so this first call happens once and is not repeated by the
        // list.
        listener(UiEvent(this, false, true))
        addUndoRedoListener(listener)
    }

    /**
     * [listener] runs just before an undo or redo of this step changes the data.
     */
    fun addWillExecuteUndoRedoListener(listener: (UiEvent) -> Unit) {
        willExecuteListeners.add(listener)
    }

    /**
     * Runs after the data changed; the will-execute event runs before.
     */
    protected fun fireUndoRedoEvent(isUndo: Boolean) {
        fire(undoRedoListeners, isUndo)
    }

    protected fun fireWillExecuteUndoRedoEvent(isUndo: Boolean) {
        fire(willExecuteListeners, isUndo)
    }

    private fun fire(listeners: List<(UiEvent) -> Unit>, isUndo: Boolean) {
        // No event object is built when nobody listens.
        if (listeners.isEmpty()) return
        val event = UndoEventUtil.UndoRedoUiEvent(this, isUndo)
        // A copy, since a listener may add further listeners.
        for (listener in listeners.toList()) {
            // A throwing listener stops the ones after it; wrap it in ExceptionPrintingListener to
            // keep the rest running.
            listener(event)
        }
    }

    /**
     * Gives for example "SimpleUndo(Move)".
     */
    override fun toString(): String = "${javaClass.simpleName}($undoName)"
}

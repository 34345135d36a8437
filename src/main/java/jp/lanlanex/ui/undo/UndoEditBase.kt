package jp.lanlanex.ui.undo

import javax.swing.event.ChangeEvent
import javax.swing.event.ChangeListener

/**
 * Undoable edit of a data object that tells its listeners when an undo or redo has changed the
 * data ([fireEditChanged]).
 *
 * @param name name of the edit shown in the menus
 */
abstract class UndoEditBase(name: String) : UndoableEditBase(name) {

    private val changeListeners = ArrayList<ChangeListener>()
    private var onApplied: (() -> Unit)? = null
    private var onUndoRedo: ((Boolean) -> Unit)? = null

    fun addChangeListener(listener: ChangeListener) {
        changeListeners.add(listener)
    }

    /**
     * [action] runs each time an undo or redo of this edit has been applied.
     */
    fun setOnApplied(action: () -> Unit) {
        // Replaces any earlier action, because only one is kept.
        onApplied = action
    }

    /**
     * [action] runs each time an undo or redo of this edit has been applied; it gets the flag
     * passed to [fireEditChanged].
     */
    fun setOnUndoRedo(action: (Boolean) -> Unit) {
        onUndoRedo = action
    }

    /**
     * Tells the listeners that the data changed.
     *
     * @param isNewEdit false when the change comes from an undo or redo of this edit
     */
    protected fun fireEditChanged(isNewEdit: Boolean) {
        val event = ChangeEvent(this)
        // Iterates over a copy, so a listener may remove itself while being told.
        for (listener in changeListeners.toList()) listener.stateChanged(event)
        // Order: change listeners first, then onApplied, then onUndoRedo.
        onApplied?.invoke()
        onUndoRedo?.invoke(isNewEdit)
    }

    override fun die() {
        super.die()
        // After die, none of the callbacks runs again, and the edit drops its references to them.
        changeListeners.clear()
        onApplied = null
        onUndoRedo = null
    }
}

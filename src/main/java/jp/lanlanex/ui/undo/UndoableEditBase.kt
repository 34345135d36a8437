package jp.lanlanex.ui.undo

import javax.swing.undo.UndoableEdit

/**
 * Base of a Swing undoable edit. A new edit is done (it can be undone); subclasses set [done] and
 * [undone] in their undo and redo and then call [notifyUndoRedo].
 *
 * @param name name of the edit shown in the menus
 */
abstract class UndoableEditBase(private val name: String) : UndoableEdit {

    /**
     * A new edit starts done, so it can be undone at once. Undo and redo must set both flags.
     */
    protected var done: Boolean = true
    protected var undone: Boolean = false
    private var alive: Boolean = true
    private var marked: Boolean = false

    private val undoRedoListeners = ArrayList<(Boolean) -> Unit>()

    /**
     * A marked edit (such as a change of the shown tab) is not significant: an undo manager takes
     * it back together with the significant edit before it.
     */
    fun setMarked(marked: Boolean) {
        this.marked = marked
    }

    fun isMarked(): Boolean = marked

    /**
     * A marked edit is not significant, so the undo manager undoes it together with the edit
     * before it.
     */
    override fun isSignificant(): Boolean = !marked

    /**
     * After die, neither undo nor redo is possible.
     */
    override fun canUndo(): Boolean = alive && done

    override fun canRedo(): Boolean = alive && undone

    /**
     * [listener] runs after each undo (with true) and redo (with false).
     */
    fun addUndoRedoListener(listener: (Boolean) -> Unit) {
        undoRedoListeners.add(listener)
    }

    protected fun notifyUndoRedo(isUndo: Boolean) {
        // Iterates over a copy, so a listener may add listeners while being told.
        for (listener in undoRedoListeners.toList()) listener(isUndo)
    }

    override fun die() {
        alive = false
        undoRedoListeners.clear()
    }

    /**
     * Refusing to merge keeps each edit a separate step in the history.
     */
    override fun addEdit(anEdit: UndoableEdit?): Boolean = false

    override fun replaceEdit(anEdit: UndoableEdit?): Boolean = false

    override fun getPresentationName(): String = name

    override fun getUndoPresentationName(): String = name

    override fun getRedoPresentationName(): String = name

    override fun toString(): String = "${javaClass.simpleName}($name, done=$done, undone=$undone, alive=$alive)"
}

/*
 * Base for undo steps that insert or remove a child. Subclasses supply add and remove; isAdd
 * selects which one redo runs, and undo runs the other. Each call first checks its flag, then
 * flips the undoable and redoable flags and fires an undo/redo event.
 */
package com.telvifen.undo

/**
 * 汎用Undoクラス。
 * 要素の追加・削除を取り消し・やり直しする。
 *
 * @param ownerObject 親オブジェクト
 * @param insertIndex 挿入位置（childをownerに足した状態でのindex）
 * @param isAdd      ADDならtrue
 */
abstract class Undo_AddOrRemove<Owner>(var ownerObject: Owner?, var insertIndex: Int, var isAdd: Boolean)
    : ACSimpleUndoable("${if (isAdd) "Add" else "Remove"}") {

    init {
        // A null owner is rejected at construction with a null-pointer exception.
        this.ownerObject!!
    }

    abstract fun add()
    abstract fun remove()

    override fun redo() {
        if (!this.canRedo) throw IllegalStateException("not redoable")

        if (this.isAdd) this.add()
        else this.remove()

        set_undoable(true)
        set_redoable(false)
        fireUndoRedoEvent(false)
    }

    override fun undo() {
        if (!this.canUndo) throw IllegalStateException("not undoable")

        if (this.isAdd) this.remove()
        else this.add()

        set_undoable(false)
        set_redoable(true)
        fireUndoRedoEvent(true)
    }

    /**
     * After die, both canUndo and canRedo are false, so any later undo or redo throws
     * IllegalStateException.
     */
    override fun die() {
        this.set_undoable(false)
        this.set_redoable(false)

        this.ownerObject = null
    }
}

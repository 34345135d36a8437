/*
 * Undo entry that snapshots a deformer source's whole original shape rather than single fields,
 * and swaps whole shapes back and forth. The constructor deep-copies the current shape for undo.
 * Undo first copies the live shape for redo and then installs the undo copy. Redo does the
 * reverse. die drops both copies and clears both flags.
 */
package com.telvifen.cubism.doc.model.extension.deformerOriginalShape

import com.telvifen.core.CopyParam
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.undo.ACUndoable

import javax.swing.undo.CannotUndoException

/**
 * デフォーマーのOriginalShapeのUndoであり、それぞれのデータの内容ではない。
 * Undoを使って、このOriginalShapeごと戻してしまう。
 */
internal class DeformerOriginalShapeUndo (val targetDeformerSource: ACDeformerSource) :
    ACUndoable() {

    private var backUpForUndo: ACDeformerOriginalShape? = null
    private var backUpForRedo: ACDeformerOriginalShape? = null

    private var undoable: Boolean = false
    private var redoable: Boolean = false

    init {
        undoName = "Deformer Original Shape"
        val targetOriginalShape = targetOriginalShape
        // The copy is deep, so later edits to the live shape do not alter it. If the deformer has
        // no shape, null is stored and undo passes null to setOriginalShapeOf.
        backUpForUndo = targetOriginalShape?.deepCopy(CopyParam.newInstance())
        undoable = true
    }

    override val canUndo: Boolean
        get() = undoable

    override fun undo() {
        if (!canUndo) {
            throw CannotUndoException()
        }

        fireWillExecuteUndoRedoEvent (true)
        val targetOriginalShape = targetOriginalShape
        // The live shape is copied before it is replaced, so redo can put back exactly what this
        // undo overwrote.
        backUpForRedo = targetOriginalShape?.deepCopy(CopyParam.newInstance())
        DeformerOriginalShapeHandler.DeformerOriginalShapeAccess.setOriginalShapeOf(targetDeformerSource, backUpForUndo)
        redoable = true
        fireUndoRedoEvent (true)
    }


    override val canRedo: Boolean
        get() = redoable

    override fun redo() {
        if (!canRedo) {
            throw CannotUndoException()
        }

        fireWillExecuteUndoRedoEvent (false)
        val targetOriginalShape = targetOriginalShape
        // The shape that redo overwrites is saved as the new undo copy, so undo and redo can
        // alternate.
        backUpForUndo = targetOriginalShape?.deepCopy(CopyParam.newInstance())
        DeformerOriginalShapeHandler.DeformerOriginalShapeAccess.setOriginalShapeOf(
            targetDeformerSource,
            backUpForRedo
        )
        undoable = true
        fireUndoRedoEvent (false)
    }


    private val targetOriginalShape: ACDeformerOriginalShape?
        get() = DeformerOriginalShapeHandler.DeformerOriginalShapeAccess.originalShapeOf(targetDeformerSource)

    /**
     * Once both flags are false, canUndo and canRedo report false, and any later undo or redo
     * throws CannotUndoException.
     */
    override fun die() {
        backUpForUndo = null
        backUpForRedo = null
        undoable = false
        redoable = false
    }
}

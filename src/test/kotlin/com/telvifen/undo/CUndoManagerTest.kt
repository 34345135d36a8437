/*
 * Tests CUndoManager with one canvas whose pixel size is the state under test. Each step is a
 * GroupUndo holding two SimpleUndo records, each added before the field it covers changes, and the
 * group is added to the history as one edit. The tests check the undo and redo flags, that a new
 * step after an undo drops the redo branch, that a limit of two keeps only the newest steps, and
 * that revert takes a step back without leaving it to redo.
 */
package com.telvifen.undo

import com.telvifen.graphics.CImageCanvas
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Edit > Undo / Redo: the history of an edit mode, with steps recorded as the canvas resize records them. */
class CUndoManagerTest {

    private val canvas = CImageCanvas(100, 200)

    private fun size() = listOf(canvas.pixelWidth, canvas.pixelHeight)

    /** One step that resizes the canvas in two recorded edits, as ModelingActions.changeCanvasSize does. */
    private fun resize(history: CUndoManager, w: Int, h: Int) {
        // The test expects undoing this group to bring back 100 by 200 from both changes at once.
        val group = GroupUndo("Change Canvas Size")
        group += SimpleUndo("canvas", canvas)
        canvas.pixelWidth = w
        group += SimpleUndo("canvas", canvas)
        canvas.pixelHeight = h
        history.addEdit(group)
    }

    @Test
    fun undoTakesBackAWholeStepAndRedoMakesItAgain() {
        val history = CUndoManager()
        resize(history, 300, 400)
        assertFalse(history.canRedo())

        history.undo()
        assertEquals(listOf(100, 200), size())
        assertFalse(history.canUndo())
        assertTrue(history.canRedo())

        history.redo()
        assertEquals(listOf(300, 400), size())
        assertTrue(history.canUndo())
        assertFalse(history.canRedo())
    }

    @Test
    fun aNewStepAfterUndoDropsTheUndoneOnes() {
        val history = CUndoManager()
        resize(history, 300, 400)
        resize(history, 500, 600)
        history.undo()
        resize(history, 700, 800)

        assertFalse(history.canRedo())
        // Steps: 300x400, then 500x600, which is undone and replaced by 700x800, leaving two
        // edits; one undo goes back to 300x400.
        assertEquals(2, history.editCount)
        history.undo()
        assertEquals(listOf(300, 400), size())
    }

    @Test
    fun aLimitedHistoryForgetsTheOldestSteps() {
        // With a limit of 2 the step to 300x400 is the only one forgotten, so undoing everything
        // stops there, at position 0.
        val history = CUndoManager(2)
        resize(history, 300, 400)
        resize(history, 500, 600)
        resize(history, 700, 800)

        history.undoAll()
        assertEquals(listOf(300, 400), size())
        assertEquals(0, history.currentPos)
    }

    @Test
    fun revertTakesBackTheLastStepForGood() {
        val history = CUndoManager()
        resize(history, 300, 400)
        // Unlike undo, nothing is left to redo afterwards.
        history.revert()
        assertEquals(listOf(100, 200), size())
        assertFalse(history.canUndo())
        assertFalse(history.canRedo())
    }
}

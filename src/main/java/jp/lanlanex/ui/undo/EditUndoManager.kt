package jp.lanlanex.ui.undo

import javax.swing.undo.UndoManager

/**
 * Swing undo history of the edits of a panel or a dialog ([UndoableEditBase] and its kin).
 */
class EditUndoManager : UndoManager(), UndoHistory

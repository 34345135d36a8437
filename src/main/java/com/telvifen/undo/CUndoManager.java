package com.telvifen.undo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import com.telvifen.inspector.inspectorTree.ICTreeAccessible;
import com.telvifen.inspector.inspectorTree.TreeAccess;

/**
 * The undo history of an edit mode: a list of steps and the position between the steps that are
 * done (before it) and the ones that were undone (from it on).
 *
 * Adding a step drops the undone ones. With a limit, the oldest steps are dropped once there are
 * more than the limit. Every dropped step is released with {@link ACUndoable#die()}.
 *
 * In the inspector tree the history shows as a list of its steps, newest first ({@link CUndoManager2}).
 */
public class CUndoManager implements ICTreeAccessible {

	/** Most steps kept; zero or less keeps all. */
	private final int maxUndo;

	/**
	 * Always holds 0 <= currentPos <= undoList.size().
	 */
	private final ArrayList<ACUndoable> undoList = new ArrayList<>();

	/** Number of done steps; the next undo takes back undoList[currentPos - 1]. */
	private int currentPos = 0;

	private final TreeAccess treeAccess = new CUndoManager2(this, "Undo Manager");

	/** Told after any history changes (the main window's Edit menu follows); null for none. */
	private static Runnable changeListener;

	/** Sets what is told after any history changes: a step added, taken back, made again or dropped. */
	public static void setChangeListener(Runnable listener) {
		// Static: one listener serves every manager, and a new call replaces the old one.
		changeListener = listener;
	}

	private static void fireChanged() {
		if (changeListener != null) {
			changeListener.run();
		}
	}

	public CUndoManager() {
		// -1 means no limit.
		this(-1);
	}

	/**
	 * @param maxUndo most steps kept; zero or less keeps all
	 */
	public CUndoManager(int maxUndo) {
		this.maxUndo = maxUndo;
	}

	@Override
	public TreeAccess getTreeAccess() {
		return treeAccess;
	}

	/** All steps, oldest first, the undone ones included. */
	public List<ACUndoable> getUndoList() {
		// A read-only view, so it shows later changes to the history.
		return Collections.unmodifiableList(undoList);
	}

	/** Number of done steps, that is the index of the step the next redo makes again. */
	public int getCurrentPos() {
		return currentPos;
	}

	/** Number of steps held, done and undone. */
	public int getEditCount() {
		return undoList.size();
	}

	/**
	 * Adds a step whose change has been made; the undone steps after the position are dropped.
	 */
	public void addEdit(ACUndoable edit) {
		// Undone steps go first, else the new step would sit after them.
		discardFrom(currentPos);
		undoList.add(edit);
		currentPos++;
		// With maxUndo 3 and a fourth step added, the oldest is released and the position goes
		// from 4 to 3.
		while (maxUndo > 0 && undoList.size() > maxUndo) {
			undoList.remove(0).die();
			currentPos--;
		}
		fireChanged();
	}

	/** Same as {@link #addEdit(ACUndoable)}. */
	public void addUndo(ACUndoable edit) {
		addEdit(edit);
	}

	public boolean canUndo() {
		// A step whose own flag is off blocks undo even when the position is above zero.
		return currentPos > 0 && undoList.get(currentPos - 1).getCanUndo();
	}

	public boolean canRedo() {
		return currentPos < undoList.size() && undoList.get(currentPos).getCanRedo();
	}

	public void undo() {
		if (!canUndo()) {
			throw new CannotUndoException();
		}
		undoList.get(currentPos - 1).undo();
		// The position moves only after the step returns; if it throws, the position stays.
		currentPos--;
		fireChanged();
	}

	public void redo() {
		if (!canRedo()) {
			throw new CannotRedoException();
		}
		undoList.get(currentPos).redo();
		currentPos++;
		fireChanged();
	}

	/** Undoes every done step, back to the start of the history. */
	public void undoAll() {
		// Stops at the first step that cannot be undone, which may come before the start.
		while (canUndo()) {
			undo();
		}
	}

	/**
	 * A group holding the done steps of this history, oldest first, so that they are taken back
	 * and made again as one step (for example in the history of another edit mode).
	 *
	 * @param clearHistory when true the steps leave this history, which is emptied (the undone
	 *  steps are released), so that only the group holds them
	 */
	public GroupUndo createGroupUndoForAllHistory(String undoName, boolean clearHistory) {
		GroupUndo group = new GroupUndo(undoName, null);
		for (int i = 0; i < currentPos; i++) {
			// Added as done, so nothing runs again; without clearHistory the history and the group
			// hold the same step objects.
			group.addEdit(undoList.get(i), true);
		}
		if (clearHistory) {
			// Undone steps are released; the done ones are only cleared, not released, because the
			// group now holds them.
			discardFrom(currentPos);
			undoList.clear();
			currentPos = 0;
			fireChanged();
		}
		return group;
	}

	/**
	 * Takes back the last done step and drops it from the history (with the undone steps after
	 * it), so it cannot be redone.
	 */
	public void revert() {
		if (currentPos == 0) {
			return;
		}
		ACUndoable last = undoList.get(currentPos - 1);
		// A step that cannot be undone is still dropped, and its change stays.
		if (last.getCanUndo()) {
			last.undo();
		}
		currentPos--;
		// Releases the reverted step and every undone step after it.
		discardFrom(currentPos);
		fireChanged();
	}

	/** Drops and releases the steps from index {@code from} on. */
	private void discardFrom(int from) {
		while (undoList.size() > from) {
			undoList.remove(undoList.size() - 1).die();
		}
	}

	@Override
	public String toString() {
		// Gives for example "CUndoManager(2 / 5)": two done steps of five.
		return "CUndoManager(" + currentPos + " / " + undoList.size() + ")";
	}
}

package jp.lanlanex.ui.edit;

import java.util.ArrayList;

import javax.swing.undo.UndoableEdit;

import jp.lanlanex.ui.edit.event.EditEvent;
import jp.lanlanex.ui.edit.event.EditListener;

/**
 * An undo history of a limited depth (kept by a Swing undo manager, its delegate) that tells its
 * listeners of every change. While inactive, added edits are dropped.
 */
public class UndoManager
{
	private final javax.swing.undo.UndoManager delegate = new javax.swing.undo.UndoManager();
	private final ArrayList<EditListener> listeners = new ArrayList<>();
	private boolean active = true;

	public UndoManager(int limit)
	{
		delegate.setLimit(limit);
	}

	public synchronized boolean addEdit(UndoableEdit anEdit)
	{
		// While inactive, the edit is dropped and listeners are not told.
		if (!active) return false;
		// Listeners are told even when the delegate refuses the edit.
		boolean added = delegate.addEdit(anEdit);
		fireChanged();
		return added;
	}

	public boolean canUndo()
	{
		return delegate.canUndo();
	}

	public boolean canRedo()
	{
		return delegate.canRedo();
	}

	public void undo()
	{
		// If the delegate throws because nothing can be undone, listeners are not told.
		delegate.undo();
		fireChanged();
	}

	public void redo()
	{
		delegate.redo();
		fireChanged();
	}

	/** Forgets every edit. */
	public void clear()
	{
		delegate.discardAllEdits();
		fireChanged();
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isActive()
	{
		return active;
	}

	public void addEditListener(EditListener l)
	{
		listeners.add(l);
	}

	public void removeEditListener(EditListener l)
	{
		listeners.remove(l);
	}

	/** The Swing undo manager holding the edits. */
	public javax.swing.undo.UndoManager getDelegate()
	{
		return delegate;
	}

	protected void fireChanged()
	{
		EditEvent e = new EditEvent(this);
		// Iterates over a copy, so a listener may add or remove listeners while being told.
		for (EditListener l : new ArrayList<>(listeners)) l.editStateChanged(e);
	}
}

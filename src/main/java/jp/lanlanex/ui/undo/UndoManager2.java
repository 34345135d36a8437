package jp.lanlanex.ui.undo;

import jp.lanlanex.ui.edit.UndoManager;

/**
 * The undo history an editor context shares with its editors.
 */
public class UndoManager2 extends UndoManager
{
	public UndoManager2(int limit)
	{
		super(limit);
	}

	/** Forgets every edit (when the document is closed or replaced). */
	public void reset()
	{
		// Listeners are told, as with clear().
		clear();
	}
}

package jp.lanlanex.ui.undo;

import jp.lanlanex.framework.selection.SelectionManager;

/**
 * An undo history whose undo and redo also clear the selections, since the selected objects may
 * no longer exist afterwards.
 */
public class SelectionUndoManager extends UndoManager2
{
	private final SelectionManager selectionManager;

	public SelectionUndoManager(SelectionManager selectionManager, int limit)
	{
		super(limit);
		this.selectionManager = selectionManager;
	}

	@Override
	public void undo()
	{
		super.undo();
		// Cleared after the undo, so listeners told of the change still see the old selection.
		selectionManager.clearAll();
	}

	@Override
	public void redo()
	{
		super.redo();
		selectionManager.clearAll();
	}
}

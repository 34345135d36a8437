/*
 * Gives editing code the current editor's selection manager, undo manager and clipboard.
 */
package jp.lanlanex.app;

import java.awt.datatransfer.Clipboard;

import jp.lanlanex.framework.selection.SelectionManager;
import jp.lanlanex.ui.undo.UndoManager2;

public interface EditorContext{
	public SelectionManager getSelectionManager();
	
	public UndoManager2 getUndoManager();
	
	public Clipboard getClipboard();
}

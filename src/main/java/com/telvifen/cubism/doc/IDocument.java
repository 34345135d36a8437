package com.telvifen.cubism.doc;

import com.telvifen.doc.IEditMode;
import com.telvifen.undo.CUndoManager;

/**
 * A document open in the editor (a model, a scene, game data ...), edited through its current
 * edit mode.
 */
public interface IDocument {

	/** The edit mode the document is edited in now. */
	IEditMode getCurrentEditMode();

	/** The file content the document belongs to. */
	IFileContent getFileContent();

	/** Marks the document as changed now. */
	void updateLastModifiedTime();

	/** The undo history of the current edit mode. */
	default CUndoManager getUndoManager() {
		// This follows whichever edit mode is current, so the history returned changes when the
		// mode changes.
		return getCurrentEditMode().getUndoManager();
	}
}

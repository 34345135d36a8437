package jp.lanlanex.ui.edit.event;

import java.util.EventListener;

/**
 * Told when an edit is added, undone or redone, or the history is cleared.
 */
public interface EditListener extends EventListener
{
	/**
	 * Called after the change, so the history already shows its new state.
	 */
	void editStateChanged(EditEvent e);
}

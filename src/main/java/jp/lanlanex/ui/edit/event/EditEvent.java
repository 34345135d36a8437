package jp.lanlanex.ui.edit.event;

import java.util.EventObject;

/**
 * The edit history of an undo manager (its source) changed.
 */
public class EditEvent extends EventObject
{
	/**
	 * The source is the undo manager whose history changed.
	 */
	public EditEvent(Object source)
	{
		super(source);
	}
}

package jp.lanlanex.model.event;

import java.util.EventObject;

/**
 * A value of a model changed from oldValue to newValue; dirty tells whether the change marks
 * the model as modified.
 */
public class ColorChangeEvent<T> extends EventObject
{
	private final T oldValue;
	private final T newValue;
	/**
	 * Listeners decide from this alone whether to mark the model modified. The old and new values
	 * may be null.
	 */
	private final boolean dirty;

	public ColorChangeEvent(Object source, T oldValue, T newValue, boolean dirty)
	{
		super(source);
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.dirty = dirty;
	}

	public T getOldValue()
	{
		return oldValue;
	}

	public T getNewValue()
	{
		return newValue;
	}

	public boolean isDirty()
	{
		return dirty;
	}
}

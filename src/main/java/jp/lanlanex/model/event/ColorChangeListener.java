package jp.lanlanex.model.event;

import java.util.EventListener;

/**
 * Told when a value of a model changes.
 */
public interface ColorChangeListener extends EventListener
{
	/**
	 * The values arrive typed as Object, so listeners cast them themselves.
	 */
	void valueChanged(ColorChangeEvent<Object> e);
}

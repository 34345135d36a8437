package jp.lanlanex.framework.selection;

import java.util.LinkedHashMap;

/**
 * Holds the selectors of an editor (and the selected items that register themselves), each
 * under its key.
 */
public class SelectionManager
{
	private final LinkedHashMap<Object, Object> selectors = new LinkedHashMap<>();

	public void register(Object key, Object selector)
	{
		// A key registered again replaces its value but keeps its first place in the order
		// clearAll follows.
		selectors.put(key, selector);
	}

	public Object getSelector(Object key)
	{
		return selectors.get(key);
	}

	/** What is registered under the key (a selector or a selected item), or null. */
	public Object getSelection(Object key)
	{
		// The same lookup as getSelector.
		return selectors.get(key);
	}

	/** Empties every registered selector (each one that has a public clear()). */
	public void clearAll()
	{
		for (Object s : selectors.values()) {
			if (s == null) continue; // an item selection that was cleared
			try {
				// Only a public clear() with no parameters is found, inherited ones included.
				s.getClass().getMethod("clear").invoke(s);
			} catch (NoSuchMethodException e) {
				// not a selector
			} catch (ReflectiveOperationException e) {
				// A clear() that throws or cannot be called becomes IllegalStateException and
				// stops the loop, so later selectors are left as they were.
				throw new IllegalStateException(e);
			}
		}
	}

	/** Returns the selectors to their empty state. */
	public void reset()
	{
		// Just clearAll; nothing is unregistered.
		clearAll();
	}
}

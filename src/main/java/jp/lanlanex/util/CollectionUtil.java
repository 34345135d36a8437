package jp.lanlanex.util;

import java.util.Collection;
import java.util.Collections;

/**
 * Helpers for raw collections of the legacy code.
 */
public class CollectionUtil
{
	/** Adds every element of the array to the collection. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void addAll(Collection c, Object[] items)
	{
		// A null array throws, as does any element the collection refuses.
		Collections.addAll(c, items);
	}
}

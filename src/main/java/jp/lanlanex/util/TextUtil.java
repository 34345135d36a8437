package jp.lanlanex.util;

import java.util.Map;

/**
 * Texts made of several objects, for logs.
 */
public class TextUtil
{
	/** The objects' texts joined with the separator; null gives "null". */
	public static String join(Object[] items, String separator)
	{
		// A null item is written as "null". Example: join([1, null], ", ") gives "1, null".
		if (items == null) return "null";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) b.append(separator);
			b.append(items[i]);
		}
		return b.toString();
	}

	/** One "key = value" line per entry of the map. */
	public static String dump(Map<?, ?> map)
	{
		StringBuilder b = new StringBuilder();
		// A null map throws. Lines follow the map's own iteration order.
		for (Map.Entry<?, ?> e : map.entrySet()) {
			b.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
		}
		return b.toString();
	}
}

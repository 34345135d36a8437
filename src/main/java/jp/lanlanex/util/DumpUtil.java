package jp.lanlanex.util;

import java.util.Collection;
import java.util.Map;

/**
 * Prints the contents of maps and collections to standard output, for debugging.
 */
public class DumpUtil
{
	public static void dump(Map<?, ?> map)
	{
		// print adds no line break after the TextUtil.dump text.
		System.out.print(TextUtil.dump(map));
	}

	public static void dump(Collection<?> items)
	{
		System.out.println(items);
	}
}

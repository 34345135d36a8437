package jp.lanlanex.util;

import java.util.Locale;

/**
 * The operating system the program runs on.
 */
public class Platform
{
	/**
	 * Locale.ROOT keeps the check independent of the user's locale. Without the property both
	 * checks are false.
	 */
	private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	public static boolean isWindows()
	{
		return OS.startsWith("windows");
	}

	public static boolean isMac()
	{
		return OS.startsWith("mac");
	}
}

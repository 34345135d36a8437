package jp.lanlanex.util;

/**
 * Whether the code checks its own state strictly (and fails early): on in debug mode.
 */
public class StrictMode
{
	/**
	 * Fixed when the class loads. DebugFlags is never asked again.
	 */
	public static final boolean enabled = DebugFlags.isDebug();
}

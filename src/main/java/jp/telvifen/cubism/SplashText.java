package jp.telvifen.cubism;

/**
 * The texts written on the start-up splash.
 */
class SplashText
{
	/** The implementation title of the program's package (from the jar manifest); "" when none. */
	static String getTitle()
	{
		// Null when the manifest has no such title, for example when not run from a jar.
		String t = SplashText.class.getPackage().getImplementationTitle();
		return t == null ? "" : t;
	}
}

package messages;

import i18n.MeshDrawer;

/**
 * The texts of the design library (the DESI-* keys).
 */
public class DesignApp
{
	/** The text of the key; "" when the table lacks it. */
	public static String message(String key)
	{
		// The key is passed to MeshDrawer as given, with no prefix added.
		return MeshDrawer.get(key);
	}
}

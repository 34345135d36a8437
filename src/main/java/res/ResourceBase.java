package res;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class ResourceBase {
	/** 
	 * "res.Core_Res".<br>
	 */
	public static Class coreClass = null;
	
	static
	{
		// If the lookup fails, coreClass stays null and resolveBase later throws.
		try { coreClass = Class.forName("res.Core_Res"); }
		catch (Exception e) { e.printStackTrace(); }
	}
	
	// Resolves the directory URL containing the core resource class; the argument is not used.
	protected static URL resolveBase (Class resourceClass) throws MalformedURLException {
		String resourceName = coreClass.getSimpleName () + ".class";
		String externalUrl = coreClass.getResource (resourceName).toExternalForm ();
		// Cutting the class file name off the end leaves the directory URL with its trailing
		// slash, for example ".../res/Core_Res.class" becomes ".../res/".
		String baseString = externalUrl.substring (0, externalUrl.length () - resourceName.length ());
		return new URL (baseString);
	}
}

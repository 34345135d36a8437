package res;

import java.net.URL;

/**
 * The root of the res/ resources: paths given to it are looked up under res/ on the classpath.
 */
public class ResourceRoot extends ResourceBase {
	static ResourceRoot instance = null;
	static URL baseUrl = null;
	
	static {
		try {
			// If resolveBase throws, the error is printed and baseUrl stays null.
			baseUrl = resolveBase (ResourceRoot.class);
			System.out.printf ("BASE : %s\t\t\t\t\t@IRes_Root\n", baseUrl);
		} catch (Exception e) {
			e.printStackTrace ();
		}
	}
	
	public ResourceRoot() {
	}
	
	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static ResourceRoot getInstance() {
		if (instance == null)
			instance = new ResourceRoot();
		return instance;
	}

	/** The class that relative resource paths are resolved against (its folder is res/). */
	public static Class<?> getBase() {
		// Returns this class itself, so relative lookups start from its package folder res/.
		return ResourceRoot.class;
	}
}

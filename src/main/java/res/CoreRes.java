/*
 * Resolves and prints a base URL once when the class loads, using resolveBase, and hands out a
 * single CoreRes that is created on the first getInstance call.
 */
package res;

import java.net.URL;

public class CoreRes extends ResourceBase {
	static CoreRes instance = null;
	static URL baseUrl = null;
	
	static {
		try {
			baseUrl = resolveBase (CoreRes.class);
			System.out.printf ("BASE : %s\t\t\t\t\t@IRes_Core\n", baseUrl);
		} catch (Exception e) {
			// If resolution throws, baseUrl stays null and loading continues.
			e.printStackTrace ();
		}
	}
	
	public CoreRes() {
	}
	
	public static CoreRes getInstance() {
		if (instance == null)
			instance = new CoreRes();
		return instance;
	}
}

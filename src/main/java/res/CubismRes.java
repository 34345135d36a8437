/*
 * Lazily makes one shared instance. On class load resolveBase sets baseUrl, which is printed; if
 * it throws, baseUrl stays null and the stack trace is printed.
 */
package res;

import java.net.URL;

public class CubismRes extends ResourceBase {
	static CubismRes instance = null;
	static URL baseUrl = null;
	
	static {
		try {
			baseUrl = resolveBase (CubismRes.class);
			System.out.printf ("BASE : %s\t\t\t\t\t@IRes_Cubism\n", baseUrl);
		} catch (Exception e) {
			e.printStackTrace ();
		}
	}
	
	public CubismRes() {
	}
	
	public static CubismRes getInstance() {
		if (instance == null)
			instance = new CubismRes();
		return instance;
	}
}

/*
 * Lazily makes one shared instance. At class load baseUrl is set by resolveBase and printed; if
 * that throws, baseUrl stays null and the stack trace is printed.
 */
package res;

import java.net.URL;

public class CoreLibRes extends ResourceBase {
	static CoreLibRes instance = null;
	static URL baseUrl = null;
	
	static {
		try {
			baseUrl = resolveBase (CoreLibRes.class);
			System.out.printf ("BASE : %s\t\t\t\t\t@IRes_Core_Lib\n", baseUrl);
		} catch (Exception e) {
			e.printStackTrace ();
		}
	}
	
	public CoreLibRes() {
	}
	
	public static CoreLibRes getInstance() {
		if (instance == null)
			instance = new CoreLibRes();
		return instance;
	}
}

/*
 * Same pattern as CoreRes: the static block resolves and logs baseUrl once, and getInstance builds
 * one DesignRes on its first call and then reuses it.
 */
package res;

import java.net.URL;

public class DesignRes extends ResourceBase {
	static DesignRes instance = null;
	static URL baseUrl = null;
	
	static {
		try {
			baseUrl = resolveBase (DesignRes.class);
			System.out.printf ("BASE : %s\t\t\t\t\t@IRes_Design\n", baseUrl);
		} catch (Exception e) {
			// On any exception baseUrl keeps its null value.
			e.printStackTrace ();
		}
		
	}
	
	
	public DesignRes() {
	}
	
	public static DesignRes getInstance() {
		if (instance == null)
			instance = new DesignRes();
		return instance;
	}
}

/*
 * Lazily makes one shared instance. At class load baseUrl comes from resolveBase and is printed;
 * if that throws, baseUrl remains null and the stack trace is printed.
 */
package res;

import java.net.URL;

public class MovieRes extends ResourceBase {
	static MovieRes instance = null;
	static URL baseUrl = null;
	
	static {
		try {
			baseUrl = resolveBase (MovieRes.class);
			System.out.printf ("BASE : %s\t\t\t\t\t@IRes_Movie\n", baseUrl);
		} catch (Exception e) {
			e.printStackTrace ();
		}
	}
	
	public MovieRes() {
	}
	
	public static MovieRes getInstance() {
		if (instance == null)
			instance = new MovieRes();
		return instance;
	}
}

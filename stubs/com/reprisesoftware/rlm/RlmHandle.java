// Stand-in for the licence manager library (com.reprisesoftware.rlm), which cannot be had.
// It keeps only the members com/telvifen/license calls, and it always refuses.
package com.reprisesoftware.rlm;

import java.util.Collections;
import java.util.List;

/** A handle on the licence files of one directory. Opening it never fails; it finds no licence. */
public class RlmHandle {
	private final String licenseDirectory;

	public RlmHandle(String licenseDirectory, String applicationPath, String reserved) {
		this.licenseDirectory = licenseDirectory;
	}

	public void close() {
	}

	/** Activation needs the activation server, which this stand-in cannot reach: always refused. */
	public String activateLicense(String url, String activationKey, int count, RlmActHandle handle) throws RlmException {
		throw new RlmException(RlmException.NO_SERVER);
	}

	/** Revoking needs the activation server: always refused. */
	public void revokeLicense(String url, String product) throws RlmException {
		throw new RlmException(RlmException.NO_SERVER);
	}

	/** Revoking needs the activation server: always refused. */
	public void revokeLicenseReference(String url, String product) throws RlmException {
		throw new RlmException(RlmException.NO_SERVER);
	}

	/** No host ids are known to this stand-in. */
	public String[] getAllHostIDs(int type) {
		return new String[0];
	}

	/** No product is licensed here. */
	public List<RlmAvailableProduct> getAvailableProducts(String product, String version) {
		return Collections.emptyList();
	}
}

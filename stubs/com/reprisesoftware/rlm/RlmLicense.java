// Stand-in for the licence manager library (com.reprisesoftware.rlm), which cannot be had.
// It keeps only the members com/telvifen/license calls, and it always refuses.
package com.reprisesoftware.rlm;

/** A checkout of one product. Nothing is ever checked out: the status is always non-zero. */
public class RlmLicense {
	/** "No licence for this product". */
	private static final int NO_PRODUCT = -1;

	public RlmLicense(RlmHandle handle, String product, String version, int count) {
	}

	public int status() {
		return NO_PRODUCT;
	}

	public int daysToExpiration() {
		return 0;
	}

	public void checkin() {
	}
}

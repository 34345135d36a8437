// Stand-in for the licence manager library (com.reprisesoftware.rlm), which cannot be had.
// It keeps only the members com/telvifen/license calls, and it always refuses.
package com.reprisesoftware.rlm;

/** A product that a licence file offers, with the key it was activated with. */
public class RlmAvailableProduct {
	private final String actKey;

	public RlmAvailableProduct(String actKey) {
		this.actKey = actKey;
	}

	public String getActKey() {
		return actKey;
	}
}

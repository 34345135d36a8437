// Stand-in for the licence manager library (com.reprisesoftware.rlm), which cannot be had.
// It keeps only the members com/telvifen/license calls, and it always refuses.
package com.reprisesoftware.rlm;

/** What the activation server knows of a key. The server cannot be reached: always refused. */
public class RlmActInfo {
	public RlmActInfo(RlmHandle handle, String url, String activationKey) throws RlmException {
		throw new RlmException(RlmException.NO_SERVER);
	}
}

// Stand-in for the licence manager library (com.reprisesoftware.rlm), which cannot be had.
// It keeps only the members com/telvifen/license calls, and it always refuses.
package com.reprisesoftware.rlm;

/** An error of the licence manager, with its (negative) status code. */
public class RlmException extends Exception {
	/** "HTTP transaction failed": every online call of this stand-in ends with it. */
	static final int NO_SERVER = -1008;

	private final int code;

	public RlmException(int code) {
		super("licence manager error " + code);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}

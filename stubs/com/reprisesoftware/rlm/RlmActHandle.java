// Stand-in for the licence manager library (com.reprisesoftware.rlm), which cannot be had.
// It keeps only the members com/telvifen/license calls, and it always refuses.
package com.reprisesoftware.rlm;

/** The options of one activation request. */
public class RlmActHandle {
	private boolean rehostable;
	private String hostidList;

	public RlmActHandle(RlmHandle handle) {
	}

	public void setRehostable(boolean rehostable) {
		this.rehostable = rehostable;
	}

	public void setHostidList(String hostidList) {
		this.hostidList = hostidList;
	}
}

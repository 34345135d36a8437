package jp.lanlanex.design.framework.update;

/**
 * Collects the changes of the objects it manages.
 */
public interface UpdateManager {

	/** A managed object has changed. */
	void setModified();
}

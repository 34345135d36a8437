package jp.lanlanex.design.framework.update;

/**
 * An object that reports its changes to an {@link UpdateManager}.
 */
public interface UpdateManaged {

	/**
	 * The manager whose setModified this object calls when it changes.
	 */
	void setUpdateManager(UpdateManager manager);
}

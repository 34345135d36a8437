package jp.lanlanex.ui.clone;

/**
 * An object could not be deep-copied.
 */
public class CloneException extends RuntimeException {

	/**
	 * Unchecked, so callers of deepClone need not catch it.
	 */
	public CloneException(String message) {
		super(message);
	}

	/**
	 * Keeps the failure that stopped the copy as the cause.
	 */
	public CloneException(Throwable cause) {
		super(cause);
	}
}

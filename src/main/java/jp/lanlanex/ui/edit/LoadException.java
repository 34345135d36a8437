package jp.lanlanex.ui.edit;

/**
 * A document could not be loaded.
 */
public class LoadException extends Exception
{
	public LoadException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause of the load error.
	 */
	public LoadException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

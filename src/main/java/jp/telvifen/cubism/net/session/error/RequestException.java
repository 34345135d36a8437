package jp.telvifen.cubism.net.session.error;

/**
 * A request could not be sent as it stands: the message names the value that is missing.
 */
public class RequestException extends Exception
{
	/**
	 * The message is the only detail; there is no cause.
	 */
	public RequestException(String message)
	{
		super(message);
	}
}

package jp.telvifen.cubism.net.session.base;

/**
 * Reads the answer of a sent request; it is given the request that was sent.
 */
public interface ResponseHandler
{
	/**
	 * request is the object given to PostRequest.send, passed on unchanged.
	 */
	void handle(Object request);
}

package jp.telvifen.cubism.net.session.base;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import jp.telvifen.cubism.net.session.error.RequestException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * A POST request to the member site.
 * <p>
 * The member site is not part of this program: the address each request names is used as it is,
 * unless the system property {@value #SITE_PROPERTY} gives another site (for example
 * {@code http://localhost:8080}); its scheme, host and port then replace those of the address,
 * and the path stays.
 */
public abstract class PostRequest
{
	/** The system property that points the requests at another member site. */
	public static final String SITE_PROPERTY = "jp.telvifen.cubism.memberSite";

	private final URL url;
	/**
	 * Each request has its own client.
	 */
	private final HttpClient client = new HttpClient();
	private final PostMethod postMethod;

	protected PostRequest(URL url) throws MalformedURLException
	{
		this.url = resolve(url);
		this.postMethod = new PostMethod(this.url.toExternalForm());
		// Set before any parameter is added, so form values are encoded in this charset.
		// getCharset is called from this constructor, so an override runs before the subclass's
		// own fields are set.
		this.postMethod.getParams().setContentCharset(getCharset());
	}

	private static URL resolve(URL url) throws MalformedURLException
	{
		String site = System.getProperty(SITE_PROPERTY);
		// An empty property counts as unset.
		if (site == null || site.isEmpty()) return url;
		return new URL(new URL(site), url.getFile());
	}

	/** Checks the values, sets them on the request and sends it. */
	public abstract void validate() throws RequestException, IOException;

	/** Adds a form parameter. */
	public void addParameter(String key, String value)
	{
		postMethod.addParameter(key, value);
	}

	/**
	 * Sends the request and hands it to the handler once the site has answered with 200 OK.
	 *
	 * @throws HttpException when the site answers with another status
	 */
	protected void send(ResponseHandler handler, Object request) throws IOException
	{
		try {
			int status = client.executeMethod(postMethod);
			// Any status but 200, another 2xx included, throws.
			if (status != HttpStatus.SC_OK) {
				throw new HttpException(url + " : " + status + " " + HttpStatus.getStatusText(status));
			}
			// The body is read before the connection is released.
			postMethod.getResponseBody();
			handler.handle(request);
		}
		finally {
			// Runs on every path, also when the status check or the handler throws.
			postMethod.releaseConnection();
		}
	}

	public URL getUrl()
	{
		return url;
	}

	public HttpClient getClient()
	{
		return client;
	}

	public PostMethod getPostMethod()
	{
		return postMethod;
	}

	/** The charset of the parameters sent and of the answer. */
	public String getCharset()
	{
		return "UTF-8";
	}

	/** The whole answer of the site when a request succeeded. */
	public String getSuccessValue()
	{
		return "OK";
	}

	/** Decodes a URL-encoded value the site sent (a cookie value). */
	public String decode(String value)
	{
		try {
			return URLDecoder.decode(value, getCharset());
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this is reached only when getCharset is overridden
			// with an unknown name.
			throw new IllegalStateException(e);
		}
	}
}

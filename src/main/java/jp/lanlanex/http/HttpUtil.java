package jp.lanlanex.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartBase;

/**
 * Helpers for requests sent with commons-httpclient.
 * <p>
 * The tag that callers pass with a value is their own fixed mark for it and is not sent.
 */
public class HttpUtil
{
	/** Adds a form parameter whose value is given encoded in the request's charset. */
	public static void addParameter(PostMethod method, String key, byte[] value, String tag)
	{
		// Decoded with the request charset, so the request encodes the parameter back into those
		// same bytes.
		method.addParameter(key, new String(value, Charset.forName(method.getRequestCharSet())));
	}

	/** A multipart form field whose value is sent as the given bytes. */
	public static Part createPart(String key, byte[] value, String tag)
	{
		// The bytes are sent as they are, with no charset or content type.
		return new BytesPart(key, value);
	}

	/** The cookie of that name the client holds, or null. */
	public static Cookie getCookie(HttpClient client, String name)
	{
		// The first cookie with that name wins, whatever its domain or path.
		for (Cookie c : client.getState().getCookies()) {
			if (name.equals(c.getName())) return c;
		}
		return null;
	}

	/** The body of the answer to an executed method. */
	public static byte[] getResponse(PostMethod method)
	{
		try {
			return method.getResponseBody();
		} catch (IOException e) {
			// Unchecked, so callers need no try block.
			throw new UncheckedIOException(e);
		}
	}

	public static String toText(byte[] data, String charset)
	{
		// Null data gives null, and surrounding white space is trimmed.
		return data == null ? null : new String(data, Charset.forName(charset)).trim();
	}

	/** A form field part with a byte value. */
	static class BytesPart extends PartBase
	{
		private final byte[] value;

		BytesPart(String name, byte[] value)
		{
			// No content type or charset; the part carries its name and the raw bytes with 8bit
			// transfer encoding.
			super(name, null, null, "8bit");
			this.value = value;
		}

		@Override
		protected void sendData(OutputStream out) throws IOException
		{
			out.write(value);
		}

		@Override
		protected long lengthOfData()
		{
			// This must equal the bytes sendData writes, since the multipart length is computed
			// from it.
			return value.length;
		}
	}
}

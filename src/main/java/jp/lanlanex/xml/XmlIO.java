package jp.lanlanex.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Reads and writes XML files as JDOM elements (UTF-8, indented).
 */
public class XmlIO
{
	/** Writes the element as the root of a new document; a failure throws UncheckedIOException. */
	public static void write(File file, Element root)
	{
		// The file is created or truncated before anything is written, so a failed write can leave
		// a partial file; the stream is closed either way.
		try (OutputStream out = new FileOutputStream(file)) {
			new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8")).output(new Document(root), out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The root element of the file. */
	public static Element readFile(File file) throws IOException, JDOMException
	{
		// false: no DTD validation.
		return new SAXBuilder(false).build(file).getRootElement();
	}

	/** The root element of the document at the URL. */
	public static Element readUrl(URL url) throws IOException, JDOMException
	{
		// The stream is closed here whether or not parsing succeeds.
		try (InputStream in = url.openStream()) {
			return new SAXBuilder(false).build(in).getRootElement();
		}
	}
}

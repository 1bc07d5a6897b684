/*
 * Fetches XML text from a url, parses it into a DOM Document and reads tag text from its elements,
 * in that order of use. Both getXmlFromUrl and getDomElement return null on any exception. A null
 * string given to getDomElement fails inside the try, so it also gives null.
 */
package gsg.satnhue.musical.looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLParser {

	// The body of a GET on url, null when it fails
	public String getXmlFromUrl(String url) {
		try {
			InputStream in = new URL(url).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// read gives -1 at end of stream, which ends the loop.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			in.close();
			// The bytes are decoded as UTF-8, whatever charset the server names.
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Document getDomElement(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// The text of the element's first tag of that name, "" when it is missing or empty
	public String getValue(Element item, String str) {
		NodeList n = item.getElementsByTagName(str);
		// getElementsByTagName searches all descendants, not only direct children, so the first
		// match in document order wins.
		if (n.getLength() == 0 || n.item(0).getTextContent().length() == 0) {
			return "";
		}
		return n.item(0).getTextContent();
	}
}

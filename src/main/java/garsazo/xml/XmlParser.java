/*
 * Builds one DOM DocumentBuilder in the constructor, with external entities turned off where the
 * factory supports it, and returns the root element of a parsed document. Every overload ends in
 * Parse(InputStream), where a parse or I/O error is printed and gives null.
 */
package garsazo.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser extends DefaultHandler {
	private DocumentBuilder db;

	public XmlParser() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities where the parser supports it
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException unsupported) {
				// feature not supported by this parser
			}
			dbf.setExpandEntityReferences(false);
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	public Element Parse(InputStream is) {
		Document doc;
		Element e = null;
		try {
			doc = db.parse(is);
			e = doc.getDocumentElement();
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return e;
	}

	/**
	 * Parses the next document of the stream; the stream stays open for further documents.
	 */
	public Element Parse(XmlInputStream xis) {
		// Resetting makes the stream prepend its header again and restart tag counting, so reading
		// ends once this document's root element closes.
		xis.resetForParse();
		// The cast selects the InputStream overload; without it this method would call itself.
		return Parse((InputStream) xis);
	}

	public Element Parse(byte[] bs, int ofs, int length) {
		InputStream is = new ByteArrayInputStream(bs, ofs, length);
		return Parse(is);
	}
}

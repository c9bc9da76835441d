/*
 * Turns a DOM element into a string with a JAXP identity transformer. The encoding only sets the
 * output property, because a StringWriter holds characters, not bytes.
 */
package garsazo.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class DomUtil {
	/**
	 * The element as XML text, its declaration naming encoding. Returns null when it cannot be
	 * written.
	 */
	public static String DomToString(Element element, String encoding) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			StringWriter writer = new StringWriter();
			// With no stylesheet the transformer copies the element and all of its descendants
			// unchanged into the writer.
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			e.printStackTrace();
			// Callers see only the null; the cause goes to standard error.
			return null;
		}
	}
}

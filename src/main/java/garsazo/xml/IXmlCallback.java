/*
 * Callback for a parsed XML element with its parser, or an exception.
 */
package garsazo.xml;

import org.w3c.dom.Element;

public interface IXmlCallback {
	public void newXmlElement(XmlParser parser, Element e);
	public void exception();
}

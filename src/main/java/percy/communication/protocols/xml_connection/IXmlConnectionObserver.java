/*
 * Callbacks that deliver each parsed XML element and the connection's closure.
 */
package percy.communication.protocols.xml_connection;

import org.w3c.dom.Element;

public interface IXmlConnectionObserver
{
	void Xml_received(CXmlConnection a_connection, Element message);
	
	void Connection_closed(CXmlConnection a_connection);
}

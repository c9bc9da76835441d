/*
 * Callback receiving a connect result code and, on code 0, the XML connection.
 */
package percy.communication.protocols.xml_connection;

public interface IXmlConnectorObserver
{
	void Connecting_result(CXmlConnector a_connector, int result_code, CXmlConnection a_connection);
}

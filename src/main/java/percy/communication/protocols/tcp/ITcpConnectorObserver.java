/*
 * Callback receiving a connect attempt's result code and, on success, the connection.
 */
package percy.communication.protocols.tcp;

public interface ITcpConnectorObserver
{
	void Connecting_result(CTcpConnector a_connector, int result_code, CTcpConnection a_connection);
}

/*
 * Receives a connector's result code and connection for a connecting attempt.
 */
package percy.communication.abstract_connection;

public interface IAbstractConnectorObserver {
	public void Connecting_result(CAbstractConnector connector, int result, CAbstractConnection connection);
}

/*
 * Receives a connection's incoming bytes and its closing.
 */
package percy.communication.abstract_connection;

public interface IAbstractConnectionObserver {
	public void Data_received(CAbstractConnection connection, byte[] data);
	public void Connection_closed(CAbstractConnection connection);
}

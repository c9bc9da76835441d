/*
 * Callbacks a TCP connection uses to report received bytes and closure.
 */
package percy.communication.protocols.tcp;

public interface ITcpConnectionObserver
{
	void Data_received(CTcpConnection a_connection, byte[] buff);
	
	void Connection_closed(CTcpConnection a_connection);
}

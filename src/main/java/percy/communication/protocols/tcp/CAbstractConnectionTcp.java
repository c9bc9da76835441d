/*
 * Adapts a CTcpConnection to the CAbstractConnection interface. It registers itself as the TCP
 * connection's observer, passes received bytes and close events up to the base class, and forwards
 * Send and Disconnect down to the wrapped connection.
 */
package percy.communication.protocols.tcp;

import percy.communication.abstract_connection.CAbstractConnection;

public class CAbstractConnectionTcp extends CAbstractConnection implements ITcpConnectionObserver
{
	private CTcpConnection m_connection;

	public CAbstractConnectionTcp(CTcpConnection a_connection)
	{
		this.m_connection = a_connection;
		this.m_connection.Set_observer(this);
	}
	
	@Override
	public void Data_received(CTcpConnection a_connection, byte[] buff)
	{
		super.Data_received(buff);
	}

	@Override
	public void Connection_closed(CTcpConnection connection)
	{
		super.Connection_closed();
	}

	@Override
	public int Send(byte[] buff)
	{
		return m_connection.Send(buff);
	}

	@Override
	public void Disconnect()
	{
		m_connection.Disconnect();
	}
}

/*
 * Adapts CTcpConnector to CAbstractConnector. Do_connect starts a TCP connect with this object as
 * the observer, and the TCP result is passed to the base class with the connection wrapped in
 * CAbstractConnectionTcp.
 */
package percy.communication.protocols.tcp;

import percy.communication.abstract_connection.CAbstractConnector;

public class CAbstractConnectorTcp extends CAbstractConnector implements ITcpConnectorObserver
{
	private CTcpConnector m_connector;
	
	public CAbstractConnectorTcp(String ip, int port)
	{
		this.m_connector = new CTcpConnector(ip, port);
	}
	
	public void Cancel_connecting()
	{
		m_connector.Cancel_connecting();
	}
	
	protected int Do_connect()
	{
		return m_connector.Connect(this);
	}

	@Override
	protected boolean Is_connecting()
	{
		return m_connector.Is_connecting();
	}

	@Override
	public void Connecting_result(CTcpConnector a_connector, int result_code, CTcpConnection a_connection)
	{
		// Only result code 0 carries a connection to wrap; any other code is passed on with null.
		if(result_code == 0)
		{
			super.Connecting_result(result_code, new CAbstractConnectionTcp(a_connection));
		}
		else
		{
			super.Connecting_result(result_code, null);
		}
	}
}

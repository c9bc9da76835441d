/*
 * Wraps a CAbstractConnector so that a successful connect yields a CXmlConnection. Connect stores
 * the caller's observer and then starts the connect with this object as the connector's observer.
 * Connecting_result wraps the connection on result 0 and passes any other code on with null.
 */
package percy.communication.protocols.xml_connection;

import percy.communication.abstract_connection.CAbstractConnection;
import percy.communication.abstract_connection.CAbstractConnector;
import percy.communication.abstract_connection.IAbstractConnectorObserver;
import percy.utilities.observer.CObservable;

public class CXmlConnector implements IAbstractConnectorObserver
{
	private CObservable<IXmlConnectorObserver> m_observer;
	private CAbstractConnector m_connector;
	
	public CXmlConnector(CAbstractConnector a_connector)
	{
		this.m_observer = new CObservable<IXmlConnectorObserver>();
		this.m_connector = a_connector;
	}
	
	public int Connect(IXmlConnectorObserver observer)
	{
		this.m_observer.Set_observer(observer);
		// Returns the wrapped connector's Connect result; the outcome itself arrives through
		// Connecting_result.
		return this.m_connector.Connect(this);
	}
	
	public void Cancel_connecting()
	{
		this.m_connector.Cancel_connecting();
	}

	@Override
	public void Connecting_result(CAbstractConnector a_connector, int result_code, CAbstractConnection a_connection)
	{
		if(result_code == 0)
		{
			this.m_observer.Get_observer().Connecting_result(this, result_code, new CXmlConnection(a_connection));
		}
		else
		{
			this.m_observer.Get_observer().Connecting_result(this, result_code, null);
		}
	}
}

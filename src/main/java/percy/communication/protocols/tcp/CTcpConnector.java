/*
 * Opens a TCP socket channel and connects it to the stored address and port, reporting the outcome
 * to an ITcpConnectorObserver. Connect reports an immediate success at once. Otherwise it stores
 * the observer and returns, and Connecting_result later finishes the connect and gives the
 * observer either a new CTcpConnection or a failure code. A stored observer also serves as the
 * connecting-in-progress flag.
 */
package percy.communication.protocols.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;

import percy.utilities.observer.CObservable;

public class CTcpConnector extends CTcpChannel
{
	private CObservable<ITcpConnectorObserver> m_observer;
	private String m_ip;
	private int m_port;
	
	public CTcpConnector(String ip, int port)
	{
		this.m_observer = new CObservable<ITcpConnectorObserver>();
		this.m_ip = ip;
		this.m_port = port;
	}
	
	public int Connect(ITcpConnectorObserver a_observer)
	{
		int result = 0;
		this.Create_channel();
		try
		{
			boolean connected = this.Get_socket_channel().connect(new InetSocketAddress(this.m_ip, this.m_port));
			if(connected)
			{
				a_observer.Connecting_result(this, 0, new CTcpConnection(this.Get_socket_channel()));
				return result;
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			// Result 1 here means the connect call threw; the channel is closed and the observer
			// is not called.
			result = 1;
			super.Close();
			return result;
		}
		// Connection pending; the result is reported by Connecting_result()
		this.m_observer.Set_observer(a_observer);
		return result;
	}
	
	public boolean Is_connecting()
	{
		return this.m_observer.Get_observer() != null;
	}
	
	public void Cancel_connecting()
	{
		this.m_observer.Set_observer(null);
		super.Close();
	}

	@Override
	public void Connecting_result()
	{
		int result;
		try
		{
			if(this.Get_socket_channel().finishConnect())
			{
				result = 0;
			}
			else
			{
				result = 1;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = 2;
		}
		
		ITcpConnectorObserver observer = this.m_observer.Get_observer();
		// Cleared before the callback, so Is_connecting is false inside it and a repeated call
		// reports nothing.
		this.m_observer.Set_observer(null);
		
		if(observer != null)
		{
			if(result == 0)
			{
				observer.Connecting_result(this, result, new CTcpConnection(this.Get_socket_channel()));
			}
			else
			{
				super.Close();
				observer.Connecting_result(this, result, null);
			}
		}
	}
}

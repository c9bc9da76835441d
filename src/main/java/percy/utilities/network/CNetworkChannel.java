/*
 * Base class for a non-blocking NIO channel registered with the selector that CNetworkManager
 * owns. Set_channel, called by the first constructor or later by a subclass, switches the channel
 * to non-blocking mode and registers it with itself as the key's attachment. The manager's loop
 * takes that attachment and calls Connecting_result, Write or Read. Those methods do nothing here
 * and are meant to be overridden.
 */
package percy.utilities.network;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.spi.AbstractSelectableChannel;

public abstract class CNetworkChannel {
	private SelectionKey m_selection_key;
	private AbstractSelectableChannel m_socket_channel;
	
	public CNetworkChannel(AbstractSelectableChannel socket_channel)
	{
		Set_channel(socket_channel);
	}
	
	public CNetworkChannel() 
	{
		
	}
	
	public void Close()
	{
		try {
			m_socket_channel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		m_socket_channel = null;
	}
	
	protected void Set_channel(AbstractSelectableChannel socket_channel)
	{
		m_socket_channel = socket_channel;
		// A selector accepts only non-blocking channels, so this must run before register();
		// otherwise registration throws IllegalBlockingModeException.
		try {
			m_socket_channel.configureBlocking(false);
		} catch (IOException e) {

			e.printStackTrace();
		}
		register();
	}
	
	protected AbstractSelectableChannel Get_channel()
	{
		return m_socket_channel;
	}
	
	protected SelectionKey Get_selection_key()
	{
		return m_selection_key;
	}
	
	/**
	 * Called when the key is connectable; this empty version is a hook for subclasses.
	 */
	public void Connecting_result()
	{
		
	}
	
	public void Read()
	{
		
	}
	
	public void Write()
	{
		
	}
	
	private void register(){
		// Registers interest in every operation the channel supports, such as connect, read and
		// write for a socket channel.
		int ops = m_socket_channel.validOps();
		
		try {
			// Attaching this lets CNetworkManager cast sk.attachment() back to the channel object
			// when dispatching events.
			m_selection_key = m_socket_channel.register(CNetworkManager.Instance().Get_selector(), ops, this);
		} catch (ClosedChannelException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Supplies the TCP socket channel for CNetworkChannel subclasses, either by wrapping a channel
 * given to the constructor or by opening a new one later through Create_channel.
 */
package percy.communication.protocols.tcp;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;

import percy.utilities.network.CNetworkChannel;

public class CTcpChannel extends CNetworkChannel
{
	public CTcpChannel(AbstractSelectableChannel a_socket_channel)
	{
		super(a_socket_channel);
	}
	
	public CTcpChannel()
	{
	}

	protected void Create_channel()
	{
		try
		{
			SocketChannel socket_channel = SocketChannel.open();
			this.Set_channel(socket_channel);
		}
		catch(IOException e)
		{
			// If opening fails, the error is only printed and Set_channel is not called.
			e.printStackTrace();
		}
	}
	
	protected SocketChannel Get_socket_channel()
	{
		return (SocketChannel)this.Get_channel();
	}
}

/*
 * Sends and receives UDP datagrams on a channel bound to all local addresses and a system-chosen
 * port. Send copies the bytes into a queue, and each Write transmits at most one queued message,
 * so messages leave in queue order. Read drains every waiting datagram and passes each one, with
 * its sender address, to the single observer.
 */
package percy.communication.protocols.udp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.LinkedList;
import java.util.Queue;

import percy.utilities.memory.CDynamicBuffer;
import percy.utilities.network.CNetworkChannel;
import percy.utilities.observer.CObservable;

public class CUdpSocket extends CNetworkChannel
{
	private CObservable<IUdpSocketObserver> m_observer;
	
	private Queue<SUdpMessage> m_message_queue;

	public CUdpSocket()
	{
		this.m_observer = new CObservable<IUdpSocketObserver>();
		this.m_message_queue = new LinkedList<SUdpMessage>();
		DatagramChannel channel = null;
		
		try
		{
			channel = DatagramChannel.open();
			// Port 0 lets the system pick a free port; Get_local_address reports the one chosen.
			channel.socket().bind(new InetSocketAddress("0.0.0.0", 0));
		}
		catch(IOException e)
		{
			// On failure, channel stays null and is still passed to Set_channel.
			e.printStackTrace();
		}

		this.Set_channel(channel);
	}

	public int Send(SocketAddress address, byte[] bytes)
	{
		CDynamicBuffer write_buffer = new CDynamicBuffer();
		write_buffer.write(bytes, 0, bytes.length);
		
		SUdpMessage message = new SUdpMessage();
		
		message.Address = address;
		message.Data = write_buffer;
		
		this.m_message_queue.add(message);
		
		// Writes at once only when the selection key last reported the channel as writable;
		// otherwise the message waits for a later Write.
		if(this.Get_selection_key().isWritable())
		{
			this.Write();
		}
		
		return 0;
	}

	public InetSocketAddress Get_local_address()
	{
		DatagramChannel channel = this.get_channel();
		return new InetSocketAddress(channel.socket().getLocalAddress(), channel.socket().getLocalPort());
	}
	
	public void Set_observer(IUdpSocketObserver observer)
	{
		this.m_observer.Set_observer(observer);
	}

	@Override
	public void Read()
	{
		ByteBuffer r_buff = ByteBuffer.allocate(1024);
		SocketAddress address;
		while(true)
		{
			r_buff.clear();
			try
			{
				// receive returns null when no datagram is available, which ends the loop; any
				// bytes of a datagram beyond the buffer's 1024 are discarded by receive.
				address = this.get_channel().receive(r_buff);
				if(address != null)
				{
					r_buff.flip();
					byte[] bytes = new byte[r_buff.remaining()];
					r_buff.get(bytes);
					this.m_observer.Get_observer().Data_received(this, address, bytes);
				}
				else
				{
					break;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				break;
			}
		}
	}

	@Override
	public void Write()
	{
		if(this.m_message_queue.size() != 0)
		{
			SUdpMessage message = this.m_message_queue.poll();
			
			ByteBuffer bb = ByteBuffer.allocate(message.Data.size());
			byte[] bytes = message.Data.toByteArray();
			bb.put(bytes);
			bb.position(0);
			
			try
			{
				this.get_channel().send(bb, message.Address);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private DatagramChannel get_channel()
	{
		return (DatagramChannel)this.Get_channel();
	}
}

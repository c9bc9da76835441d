/*
 * Queues outgoing bytes and reads incoming bytes for one TCP socket, reporting data and closure to
 * a single ITcpConnectionObserver. Send only appends to m_write_buffer, and the bytes reach the
 * socket when Write is called. Read drains whatever the socket has ready and hands every chunk
 * straight to the observer, so one must be set before the channel is read.
 */
package percy.communication.protocols.tcp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import percy.utilities.memory.CDynamicBuffer;
import percy.utilities.observer.CObservable;

public class CTcpConnection extends CTcpChannel
{
	private CObservable<ITcpConnectionObserver> m_observer;
	private CDynamicBuffer m_write_buffer;
	
	public CTcpConnection(SocketChannel a_socket_channel)
	{
		super(a_socket_channel);
		this.m_observer = new CObservable<ITcpConnectionObserver>();
		this.m_write_buffer = new CDynamicBuffer();
	}
	
	public void Set_observer(ITcpConnectionObserver a_observer)
	{
		this.m_observer.Set_observer(a_observer);
	}
	
	public int Send(byte[] buff)
	{
		this.m_write_buffer.write(buff, 0, buff.length);
		// Returns 0 once the bytes are queued; nothing is sent until Write runs.
		return 0;
	}
	
	public void Disconnect()
	{
		super.Close();
	}

	@Override
	public void Read()
	{
		ByteBuffer r_buff = ByteBuffer.allocate(1024);
		int count;
		// Reads 1024-byte chunks until read returns 0 or less. For example, 3000 waiting bytes
		// arrive as three calls of 1024, 1024 and 952. End of stream reaches the observer as a
		// closed connection.
		while (true)
		{
			r_buff.clear();
			
			try
			{
				count = Get_socket_channel().read(r_buff);
				if(count > 0)
				{
					r_buff.flip();
					byte[] bytes = new byte[count];
					r_buff.get(bytes);
					this.m_observer.Get_observer().Data_received(this, bytes);
				}
				else
				{
					if(count < 0)
					{
						// A negative count means end of stream; cancelling the key stops the
						// selector from reporting this channel before the observer hears of the
						// close.
						Get_selection_key().cancel();
						this.m_observer.Get_observer().Connection_closed(this);
					}
					break;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.m_observer.Get_observer().Connection_closed(this);
				break;
			}
		}
	}

	@Override
	public void Write()
	{
		// Example: with 500 buffered bytes and a write that accepts 200, the buffer is reset and
		// the last 300 bytes are put back for the next Write. If 0 bytes are written, the buffer
		// is left as it was.
		if(this.m_write_buffer.size() != 0)
		{
			ByteBuffer bb = ByteBuffer.allocate(this.m_write_buffer.size());
			byte[] bytes = this.m_write_buffer.toByteArray();
			bb.put(bytes);
			bb.flip();
			try
			{
				int written = Get_socket_channel().write(bb);
				if(written > 0)
				{
					// Keep the part the channel did not accept for the next write
					this.m_write_buffer.reset();
					if(written < bytes.length)
					{
						m_write_buffer.write(bytes, written, bytes.length - written);
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}

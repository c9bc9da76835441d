/*
 * Pairs a queued datagram's destination address with its payload bytes.
 */
package percy.communication.protocols.udp;

import java.net.SocketAddress;

import percy.utilities.memory.CDynamicBuffer;

public class SUdpMessage
{
	public SocketAddress Address;
	public CDynamicBuffer Data;
}

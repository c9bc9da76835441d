/*
 * Callback receiving each datagram with its socket and sender address.
 */
package percy.communication.protocols.udp;

import java.net.SocketAddress;

public interface IUdpSocketObserver
{
	void Data_received(CUdpSocket socket, SocketAddress address, byte[] bytes);
}

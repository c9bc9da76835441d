package garsazo.log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Sends each log record at once as one datagram to a fixed host and port. The DatagramSocket is
 * bound to a local port picked by the system. flush has nothing to do, and errors while encoding
 * or sending are printed, never thrown.
 */
public class UdpHandler extends Handler {
	public UdpHandler(final String ipString, final int port) throws SocketException {
		this.socket = new DatagramSocket();
		this.address = new InetSocketAddress(ipString, port);
	}

	@Override
	public void close() throws SecurityException {
		this.socket.close();
	}

	@Override
	public void flush() {
	}

	@Override
	public void publish(final LogRecord record) {
		String className = record.getSourceClassName();
		String methodName = record.getSourceMethodName();
		String loggerName = record.getLoggerName();
		int tid = record.getThreadID();
		String level = record.getLevel().getName(); 
		// The raw message is used without a Formatter. Example: "app (tid=3)(INFO):
		// a.B.run():started". A missing source class or method shows as the text "null".
		String message = loggerName + " (tid=" + tid + ")(" + level + "): " + className + "." + methodName + "():" + record.getMessage();
		byte[] data = null;

		try {
			// Text goes out GBK-encoded, so the receiver must decode it as GBK.
			data = message.getBytes("GBK");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return;
		}

		try {
			DatagramPacket packet = new DatagramPacket(data, data.length, this.address);
			this.socket.send(packet);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private DatagramSocket socket = null;
	private SocketAddress address = null;
}

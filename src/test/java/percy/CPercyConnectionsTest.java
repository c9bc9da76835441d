/*
 * Runs percy's TCP, XML and UDP connections on loopback, with this object acting as the observer
 * for all of them. Each callback appends a string or tag name to m_events. The tests pump this
 * thread's looper, which polls the selector, while the peer side uses plain blocking sockets on
 * the same thread. The order of events in m_events is what the tests assert.
 */
package percy;

import static garsazo.CGarsazoTest.Pump_until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import garsazo.looper.Looper;
import garsazo.xml.XmlParser;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

import percy.communication.abstract_connection.CAbstractConnection;
import percy.communication.abstract_connection.CAbstractConnector;
import percy.communication.abstract_connection.IAbstractConnectionObserver;
import percy.communication.abstract_connection.IAbstractConnectorObserver;
import percy.communication.protocols.tcp.CAbstractConnectorTcp;
import percy.communication.protocols.tcp.CTcpConnection;
import percy.communication.protocols.tcp.CTcpConnector;
import percy.communication.protocols.tcp.ITcpConnectorObserver;
import percy.communication.protocols.udp.CUdpSocket;
import percy.communication.protocols.udp.IUdpSocketObserver;
import percy.communication.protocols.xml_connection.CXmlConnection;
import percy.communication.protocols.xml_connection.CXmlConnector;
import percy.communication.protocols.xml_connection.IXmlConnectionObserver;
import percy.communication.protocols.xml_connection.IXmlConnectorObserver;

/**
 * percy's connections on 127.0.0.1, over the selector that this thread's looper polls.
 */
public class CPercyConnectionsTest implements IAbstractConnectorObserver, IAbstractConnectionObserver, ITcpConnectorObserver,
		IXmlConnectorObserver, IXmlConnectionObserver, IUdpSocketObserver
{
	private ServerSocket m_server;
	private Vector<Object> m_events = new Vector<Object>();
	private CAbstractConnection m_connection;
	private CXmlConnection m_xml_connection;
	
	@Before
	public void Listen() throws Exception
	{
		m_server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	}
	
	@After
	public void Close() throws Exception
	{
		m_server.close();
		// Disconnects any connection a test left open; this only runs if a connect succeeded.
		if(m_connection != null)
		{
			m_connection.Disconnect();
		}
	}
	
	@Override
	public void Connecting_result(CAbstractConnector connector, int result, CAbstractConnection connection)
	{
		m_events.add("result " + result);
		m_connection = connection;
	}
	
	@Override
	public void Data_received(CAbstractConnection connection, byte[] data)
	{
		m_events.add(new String(data, StandardCharsets.UTF_8));
	}
	
	@Override
	public void Connection_closed(CAbstractConnection connection)
	{
		m_events.add("closed");
	}
	
	@Override
	public void Connecting_result(CTcpConnector connector, int result, CTcpConnection connection)
	{
		m_events.add("tcp " + result);
	}
	
	@Override
	public void Connecting_result(CXmlConnector connector, int result, CXmlConnection connection)
	{
		// Attaching the observer here is what lets Xml_received and Connection_closed report for
		// this connection.
		m_xml_connection = connection;
		connection.Set_observer(this);
	}
	
	@Override
	public void Xml_received(CXmlConnection connection, Element message)
	{
		m_events.add(message.getTagName());
	}
	
	@Override
	public void Connection_closed(CXmlConnection connection)
	{
		m_events.add("xml closed");
	}
	
	@Override
	public void Data_received(CUdpSocket socket, SocketAddress address, byte[] bytes)
	{
		m_events.add(new String(bytes, StandardCharsets.UTF_8));
	}
	
	@Test
	public void Tcp_connects_sends_receives_and_reports_the_peer_closing() throws Exception
	{
		CAbstractConnectorTcp connector = new CAbstractConnectorTcp("127.0.0.1", m_server.getLocalPort());
		assertEquals(0, connector.Connect(this));
		// Accept can complete before the looper runs, because the system finishes the handshake
		// into the listen backlog.
		Socket peer = m_server.accept();
		Pump_until(() -> m_connection != null);
		m_connection.Set_observer(this);
		m_connection.Send("上行".getBytes(StandardCharsets.UTF_8));
		// "上行" is two 3-byte UTF-8 characters, hence 6 bytes.
		Pump_until(() -> peer.getInputStream().available() == 6);
		peer.getOutputStream().write("下行".getBytes(StandardCharsets.UTF_8));
		Pump_until(() -> m_events.contains("下行"));
		peer.close();
		Pump_until(() -> m_events.contains("closed"));
		Looper.Instance().Update();
		// The extra Update shows no event follows "closed".
		assertEquals(Arrays.asList("result 0", "下行", "closed"), m_events);
	}
	
	@Test
	public void Tcp_reports_a_refused_connect_and_the_looper_goes_on() throws Exception
	{
		// Closing the listener first makes the connect be refused.
		m_server.close();
		CTcpConnector connector = new CTcpConnector("127.0.0.1", m_server.getLocalPort());
		assertEquals(0, connector.Connect(this));
		// Connect itself returns 0, and the refusal arrives later as result 2 through the
		// observer.
		Pump_until(() -> m_events.contains("tcp 2"));
		Looper.Instance().Update();
		assertEquals(Arrays.asList("tcp 2"), m_events);
	}
	
	@Test
	public void Tcp_connector_cancelled_during_a_connect_connects_again() throws Exception
	{
		CAbstractConnectorTcp connector = new CAbstractConnectorTcp("127.0.0.1", m_server.getLocalPort());
		assertEquals(0, connector.Connect(this));
		// Cancelling mid-connect still lets the same connector connect again and report result 0.
		connector.Cancel_connecting();
		assertEquals(0, connector.Connect(this));
		Pump_until(() -> m_events.contains("result 0"));
	}
	
	@Test
	public void Xml_connection_receives_zero_ended_documents_and_sends_elements() throws Exception
	{
		CXmlConnector connector = new CXmlConnector(new CAbstractConnectorTcp("127.0.0.1", m_server.getLocalPort()));
		assertEquals(0, connector.Connect(this));
		Socket peer = m_server.accept();
		Pump_until(() -> m_xml_connection != null);
		// Documents end with a zero byte, so "<half" without one is held back and only two
		// elements arrive.
		peer.getOutputStream().write("<note id='1'/>\0<bye/>\0<half".getBytes(StandardCharsets.UTF_8));
		Pump_until(() -> m_events.size() == 2);
		assertEquals(Arrays.asList("note", "bye"), m_events);
		Element sent = new XmlParser().Parse("<reply>好</reply>".getBytes(StandardCharsets.UTF_8), 0, "<reply>好</reply>".getBytes(StandardCharsets.UTF_8).length);
		assertEquals(0, m_xml_connection.Send(sent));
		peer.setSoTimeout(5000);
		Pump_until(() -> peer.getInputStream().available() > 0);
		// Waiting and updating once more lets the rest of the write arrive before the single read.
		Thread.sleep(50);
		Looper.Instance().Update();
		byte[] received = new byte[1024];
		String text = new String(received, 0, peer.getInputStream().read(received), StandardCharsets.UTF_8);
		// Only the end is compared because the written text may begin with a prefix such as an XML
		// declaration.
		assertTrue(text, text.endsWith("<reply>好</reply>"));
		peer.close();
		Pump_until(() -> m_events.contains("xml closed"));
	}
	
	@Test
	public void Udp_hands_on_each_datagram_as_it_came() throws Exception
	{
		CUdpSocket sender = new CUdpSocket();
		CUdpSocket receiver = new CUdpSocket();
		receiver.Set_observer(this);
		// Sends to the receiver's own bound port on loopback.
		InetSocketAddress to = new InetSocketAddress("127.0.0.1", receiver.Get_local_address().getPort());
		sender.Send(to, "hello".getBytes(StandardCharsets.UTF_8));
		sender.Send(to, "hi".getBytes(StandardCharsets.UTF_8));
		Pump_until(() -> m_events.size() == 2);
		assertEquals(Arrays.asList("hello", "hi"), m_events);
	}
}

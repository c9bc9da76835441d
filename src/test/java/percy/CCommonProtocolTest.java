/*
 * Builds a small line protocol on CCommonConnection and drives it against a peer socket thread.
 * CLineConnection frames each message as "id:type:body\n", and CLineClient creates one for every
 * successful TCP connect. The peer thread serves one connection, while the test thread pumps the
 * looper and records outcomes in m_events. m_events is a Vector because both threads add to it.
 */
package percy;

import static garsazo.CGarsazoTest.Pump_until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import garsazo.looper.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import percy.communication.abstract_connection.CAbstractConnection;
import percy.communication.abstract_connection.CAbstractConnector;
import percy.communication.abstract_connection.IAbstractConnectionObserver;
import percy.communication.abstract_connection.IAbstractConnectorObserver;
import percy.communication.common_protocol.CCommonClient;
import percy.communication.common_protocol.CCommonConnection;
import percy.communication.common_protocol.CCommonHandlerMessage;
import percy.communication.common_protocol.CCommonHandlerRequest;
import percy.communication.common_protocol.CCommonRequest;
import percy.communication.protocols.tcp.CAbstractConnectorTcp;

/**
 * The common protocol client with a minimal caller's subclass: messages are lines of
 * id:type:body over TCP, to a peer that answers "ask", stays silent on "quiet" and closes on
 * "close".
 */
public class CCommonProtocolTest
{
	private ServerSocket m_server;
	private Vector<String> m_events = new Vector<String>();
	private CLineClient m_client = new CLineClient();
	/**
	 * Set by the "hold" handler, which never ends itself, so the test can later call
	 * Handler_need_more on that connection.
	 */
	private CCommonConnection<String[], Integer> m_held;
	
	private class CLineConnection extends CCommonConnection<String[], Integer> implements IAbstractConnectionObserver
	{
		private CAbstractConnection m_connection;
		private String m_received = "";
		
		CLineConnection(CAbstractConnection connection)
		{
			super(0);
			m_connection = connection;
			// Routes the TCP connection's data and close callbacks to this object.
			connection.Set_observer(this);
		}
		
		@Override
		protected int Do_send_message(String[] msg)
		{
			// The body is sent last, so it may contain ':'; the receiver splits with a limit of 3
			// and keeps it whole.
			return m_connection.Send((msg[0] + ":" + msg[1] + ":" + msg[2] + "\n").getBytes(StandardCharsets.UTF_8));
		}
		
		@Override
		protected void Do_disconnect()
		{
			m_connection.Disconnect();
		}
		
		@Override
		protected void On_connection_closed()
		{
			m_events.add("over");
		}
		
		@Override
		protected String[] Build_ping_message()
		{
			return null;
		}
		
		@Override
		protected CCommonHandlerMessage<String[], Integer> Build_handler_message(String type)
		{
			// The hold handler never calls Handler_over, so the connection stays busy after the
			// peer closes.
			if(type.equals("hold"))
			{
				return new CCommonHandlerMessage<String[], Integer>()
				{
					@Override
					public void Handle()
					{
						m_held = Get_connection();
					}
				};
			}
			// Only "note" gets a handler that records its body and then finishes; any other type
			// gets null.
			return !type.equals("note") ? null : new CCommonHandlerMessage<String[], Integer>()
			{
				@Override
				public void Handle()
				{
					m_events.add("note " + Get_message()[2]);
					Handler_over();
				}
			};
		}
		
		@Override
		protected CCommonHandlerRequest<String[], Integer> Build_handler_request(String type)
		{
			return null;
		}
		
		@Override
		protected void Set_receiving_timeout(int timeout)
		{
		}
		
		@Override
		protected String Get_id(String[] msg)
		{
			// Field 0 carries the id, so the id the peer echoes back lets the client match a reply
			// to its CAsk.
			return msg[0];
		}
		
		@Override
		protected void Set_id(String[] msg, String id)
		{
			msg[0] = id;
		}
		
		@Override
		protected String Get_type(String[] msg)
		{
			return msg[1];
		}
		
		@Override
		public void Data_received(CAbstractConnection connection, byte[] data)
		{
			// Bytes are accumulated because TCP chunks need not end at line breaks, and each
			// complete line is consumed from the front.
			m_received += new String(data, StandardCharsets.UTF_8);
			for(int end = m_received.indexOf('\n'); end >= 0; end = m_received.indexOf('\n'))
			{
				Message_received(m_received.substring(0, end).split(":", 3));
				m_received = m_received.substring(end + 1);
			}
		}
		
		@Override
		public void Connection_closed(CAbstractConnection connection)
		{
			// Reports the close with reason 104, which pending requests receive in Failed.
			Connection_closed(104);
		}
	}
	
	private class CLineClient extends CCommonClient<CAbstractConnectorTcp, String[], Integer> implements IAbstractConnectorObserver
	{
		@Override
		protected int Connect(CAbstractConnectorTcp connector)
		{
			return connector.Connect(this);
		}
		
		@Override
		protected void Cancel_connecting(CAbstractConnectorTcp connector)
		{
			connector.Cancel_connecting();
		}
		
		@Override
		public void Connecting_result(CAbstractConnector connector, int result, CAbstractConnection connection)
		{
			// A connection object is built only when result is 0; for any other result null is
			// passed on.
			Connecting_result((CAbstractConnectorTcp) connector, result, result == 0 ? new CLineConnection(connection) : null);
		}
	}
	
	private class CAsk extends CCommonRequest<String[], Integer>
	{
		@Override
		public void Handle()
		{
			// Records the reply body; for "abc" the peer answers "ABC".
			m_events.add("reply " + Get_message()[2]);
			Handler_over();
		}
		
		@Override
		public void Failed(int reason)
		{
			m_events.add("failed " + reason);
		}
	}
	
	@Before
	public void Start_peer() throws Exception
	{
		m_server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> serve()).start();
		m_client.Add_connector(new CAbstractConnectorTcp("127.0.0.1", m_server.getLocalPort()));
		m_client.Start();
	}
	
	@After
	public void Stop() throws Exception
	{
		m_client.Stop();
		m_server.close();
	}
	
	private void serve()
	{
		try(Socket peer = m_server.accept())
		{
			OutputStream out = peer.getOutputStream();
			// The welcome note has an empty id, so it arrives as an unsolicited message rather
			// than as a reply.
			out.write(":note:welcome\n".getBytes(StandardCharsets.UTF_8));
			BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
			for(String line = in.readLine(); line != null; line = in.readLine())
			{
				String[] msg = line.split(":", 3);
				if(msg[1].equals("ask"))
				{
					// Echoes the id, sets the type to answer and uppercases the body: "7:ask:abc"
					// becomes "7:answer:ABC".
					out.write((msg[0] + ":answer:" + msg[2].toUpperCase() + "\n").getBytes(StandardCharsets.UTF_8));
				}
				else if(msg[1].equals("close"))
				{
					// Returning closes the socket through try-with-resources, which is how the
					// client sees the peer close.
					return;
				}
				else if(msg[1].equals("hold"))
				{
					out.write(":hold:\n".getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			// This is reached only when the client's end closes, because readLine then returns
			// null.
			m_events.add("peer saw the end");
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private void ask(String type, int timeout)
	{
		CAsk request = new CAsk();
		// The request's timer interval is its timeout in milliseconds.
		request.Get_timer().Set_interval(timeout);
		assertEquals(0, m_client.Send_request(0, new String[] { "", type, "abc" }, request));
	}
	
	@Test
	public void Client_sends_requests_matches_their_replies_and_handles_messages() throws Exception
	{
		ask("ask", 5000);
		Pump_until(() -> m_events.contains("reply ABC"));
		Pump_until(() -> m_events.contains("note welcome"));
		assertTrue(m_client.Is_connected());
		ask("ask", 5000);
		// Three events are expected: the first reply, the welcome note and the second reply.
		Pump_until(() -> m_events.size() == 3);
	}
	
	@Test
	public void Client_fails_a_request_on_its_timeout_and_once_on_closing() throws Exception
	{
		Pump_until(() -> m_events.contains("note welcome"));
		ask("quiet", 50);
		// The 50 ms timeout fails the quiet request with reason 110.
		Pump_until(() -> m_events.contains("failed 110"));
		ask("quiet", 400);
		m_client.Send_message(0, new String[] { "", "close", "" });
		Pump_until(() -> m_events.contains("failed 104"));
		// Sleeping past the 400 ms timeout shows the request that already failed with 104 does not
		// fail again when its timer would have expired.
		Thread.sleep(600);
		Looper.Instance().Update();
		assertEquals(Arrays.asList("note welcome", "failed 110", "failed 104", "over"), m_events);
		assertTrue(!m_client.Is_connected());
	}
	
	@Test
	public void A_closed_connection_ends_when_its_last_handler_asks_for_more() throws Exception
	{
		Pump_until(() -> m_events.contains("note welcome"));
		m_client.Send_message(0, new String[] { "", "hold", "" });
		// The peer has closed after sending hold, yet "over" waits because the hold handler is
		// still open.
		Pump_until(() -> m_held != null && !m_client.Is_connected());
		assertFalse(m_events.contains("over"));
		// Asking for more on a closed connection with no handler left ends it, and
		// On_connection_closed adds "over".
		m_held.Handler_need_more();
		assertTrue(m_events.contains("over"));
	}
	
	@Test
	public void Client_disconnect_closes_its_connections() throws Exception
	{
		ask("ask", 5000);
		Pump_until(() -> m_events.contains("reply ABC"));
		ask("quiet", 5000);
		m_client.Disconnect();
		Pump_until(() -> m_events.contains("peer saw the end"));
		// Disconnect fails the pending quiet request with reason 125.
		assertTrue(m_events.contains("failed 125"));
		Looper.Instance().Update();
	}
}

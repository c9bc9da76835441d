/*
 * Manages connections opened through a set of connectors and routes messages to them by connection
 * state. Connections sit in a priority queue per state; the send methods hand a message to the
 * head of its state's queue, or else queue it for that state and start connecting. Subclasses
 * implement Connect and Cancel_connecting and report back through Connecting_result, after which
 * this client observes the connection and flushes queued messages when it enters a state. Failures
 * fail queued requests, and while started a one-shot timer retries connecting.
 */
package percy.communication.common_protocol;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.TreeMap;
import java.util.TreeSet;

import garsazo.function_object.Function;
import garsazo.timer.Timer;

public abstract class CCommonClient<TConnector, TMessage, TState>
implements ICommonConnectionObserver<TMessage, TState> {
	public static final int DEFAULT_RECONNECTING_INTERVAL = 10000;
	public static final int DEFAULT_TIMEOUT = 10000;

	private class SMessage {
		TMessage message;
		CCommonRequest<TMessage, TState> request;

		public SMessage(TMessage message, CCommonRequest<TMessage, TState> request) {
			this.message = message;
			this.request = request;
		}

		public SMessage(TMessage message) {
			this.message = message;
			request = null;
		}
	}

	/**
	 * Connector whose attempt is in progress; is_connecting tests it for null, and connect asserts
	 * that no second attempt starts while it is set.
	 */
	private TConnector m_connecting_connector;
	/**
	 * Walks the connector keys when trying all connectors; Connect restarts it and connect
	 * advances it, so a reported failure moves on to the next connector.
	 */
	private Iterator<TConnector> m_next_connector;

	/**
	 * Messages waiting per state until a connection reaches that state; fail_all swaps in a new
	 * map.
	 */
	private TreeMap<TState, LinkedList<SMessage>> m_state_message_queue_map =
			new TreeMap<TState, LinkedList<SMessage>>();
	/**
	 * Live connections grouped by their current state; entries are moved between queues whenever a
	 * connection's state or request count changes.
	 */
	private TreeMap<TState, PriorityQueue<CCommonConnection<TMessage, TState>>> m_state_connections_map =
			new TreeMap<TState, PriorityQueue<CCommonConnection<TMessage, TState>>>();
	/**
	 * States added by Add_connecting_state: connections in them count as connecting rather than
	 * connected, and a close in one fails all queued requests.
	 */
	private TreeSet<TState> m_connecting_states = new TreeSet<TState>();
	/**
	 * Open connections per connector; Add_connector registers a connector with 0, and connect
	 * picks the lowest count.
	 */
	private HashMap<TConnector, Integer> m_connector_connection_count_map =
			new HashMap<TConnector, Integer>();
	/**
	 * Lets a closing connection find its connector so that connector's count can be decremented.
	 */
	private HashMap<CCommonConnection<TMessage, TState>, TConnector> m_connection_connector_map =
			new HashMap<CCommonConnection<TMessage, TState>, TConnector>();

	private Timer m_timer_connect;
	private boolean m_working;
	private int m_max_connections_count;
	private boolean m_is_deleting;
	private int m_request_timeout;
	private boolean m_auto_refresh_request_timer;
	private boolean m_if_try_all_connectors;
	/**
	 * Connections reported closed, kept until Connection_over removes them.
	 */
	private HashSet<CCommonConnection<TMessage, TState>> m_closed_connections =
			new HashSet<CCommonConnection<TMessage,TState>>();

	protected abstract int Connect(TConnector connector);
	protected abstract void Cancel_connecting(TConnector connector);
	public CCommonClient() {
		try {
			// getMethod finds Ti_connect only because it is public; the timer then calls it on
			// this client.
			m_timer_connect = new Timer(new Function(this,
					this.getClass().getMethod("Ti_connect")));
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		m_working = false;
		m_max_connections_count = 1;
		m_is_deleting = false;
		m_request_timeout = DEFAULT_TIMEOUT;
		m_auto_refresh_request_timer = false;
		m_if_try_all_connectors = false;

		// One-shot timer: every failure or loss of all connections restarts it explicitly.
		m_timer_connect.Set_continuous(false);
		m_timer_connect.Set_interval(DEFAULT_RECONNECTING_INTERVAL);
	}

	public void Start() {
		if (!m_working) {
			m_working = true;
			// Connects right away only when no connection exists in any state.
			if (get_connections_count() == 0)
				Connect();
		}
	}

	public void Stop() {
		if (m_working) {
			m_working = false;
			// Only future retries stop; open connections and a running attempt stay, and Reset
			// closes them.
			m_timer_connect.Stop();
		}
	}

	public void Reset() {
		Stop();
		Cancel_connecting();
		delete_all_connections();
		// Clearing the map also forgets the registered connectors, so Add_connector must run again
		// before connecting.
		m_connector_connection_count_map.clear();
	}

	public int Send_message(TState state, TMessage message) {
		if (m_is_deleting) {
			return 1;
		}
		// The head connection takes the message when it has no requests pending or the connection
		// count has reached the maximum.
		if (!connections_of(state).isEmpty() &&
				(connections_of(state).peek().Get_requests_count()
						== 0 ||
						get_connections_count() == m_max_connections_count)) {
			// With a maximum of 1 a busy head still takes the message; with a maximum of 2 and one
			// busy connection the message is queued and a second connection is opened.
			CCommonConnection<TMessage, TState> connection =
			connections_of(state).peek();
			return connection.Send_message(message);
		} else {
			LinkedList<SMessage> message_queue =
					m_state_message_queue_map.get(state);
			if (message_queue == null) {
				m_state_message_queue_map.put(state,
						new LinkedList<CCommonClient<TConnector, TMessage, TState>.SMessage>());
			}
			message_queue = m_state_message_queue_map.get(state);
			// Queued plain messages carry no request, so if connecting fails fail_all drops them
			// without a callback.
			message_queue.offer(new SMessage(message));
			if (Is_connecting())
				return 0;
			else {
				return Connect();
			}
		}
	}

	public int Send_request(TState state, TMessage message, CCommonRequest<TMessage, TState> request) {
		if (m_is_deleting) {
			return 1;
		}

		if (!connections_of(state).isEmpty() &&
				(connections_of(state).peek().Get_requests_count()
						== 0 ||
						get_connections_count() == m_max_connections_count)) {
			CCommonConnection<TMessage, TState> connection =
					connections_of(state).peek();
			return connection.Send_request(message, request);
		} else {
			// Connecting starts before queueing, so when it fails at once this request is not
			// queued and the caller gets the error code instead of a Failed callback.
			if (!Is_connecting()) {
				int ret = Connect();
				if (ret != 0)
					return ret;
			}
			LinkedList<SMessage> message_queue =
					m_state_message_queue_map.get(state);
			if (message_queue == null) {
				m_state_message_queue_map.put(state,
						new LinkedList<SMessage>());
			}
			message_queue = m_state_message_queue_map.get(state);
			message_queue.offer(new SMessage(message, request));
			return 0;
		}
	}

	public boolean Is_connected() {
		// Only connections in states not marked as connecting count.
		for (TState state : m_state_connections_map.keySet()) {
			if (!m_connecting_states.contains(state)) {
				if (!m_state_connections_map.get(state).isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

	public void Disconnect() {
		// Connections are closed and queued requests failed with 0x7d before a running attempt is
		// cancelled; the started flag and the timer are left as they are.
		delete_all_connections();
		if (is_connecting()) {
			Cancel_connecting();
		}
	}

	public void Set_request_timeout(int request_timeout) {
		m_request_timeout = request_timeout;
	}

	public  PriorityQueue<CCommonConnection<TMessage, TState>> Get_connections(TState state) {
		// Returns null for a state never used, unlike connections_of, and returns the live queue
		// itself.
		return m_state_connections_map.get(state);
	}

	public void Add_connector(TConnector connector) {
		// A connector already known keeps its count.
		if (!m_connector_connection_count_map.containsKey(connector)) {
			m_connector_connection_count_map.put(connector, 0);
		}
	}

	public void Stop_receiving_timer() {
		// Forwarded to every connection in every state.
		for (TState i_state : m_state_connections_map.keySet()) {
			for (CCommonConnection<TMessage, TState> i_co :
				m_state_connections_map.get(i_state)) {
				i_co.Stop_receiving_timer();
			}
		}
	}

	public void Start_receiving_timer() {
		for (TState i_state : m_state_connections_map.keySet()) {
			for (CCommonConnection<TMessage, TState> i_co :
				m_state_connections_map.get(i_state)) {
				i_co.Start_receiving_timer();
			}
		}
	}

	public void Set_auto_refresh_request_timer(boolean auto_refresh) {
		m_auto_refresh_request_timer = auto_refresh;
	}

	public int Connect() {
		// Returns 0 without a new attempt while one is running; when trying all connectors the
		// iterator restarts at the first key, so each Connect walks the whole set.
		if (is_connecting())
			return 0;

		if (m_if_try_all_connectors)
			m_next_connector = m_connector_connection_count_map.keySet().iterator();
		return connect();
	}

	public void Set_if_try_all_connectors(boolean if_try) {
		m_if_try_all_connectors = if_try;
	}

	public boolean Is_connecting() {
		// True while any connection sits in a connecting state, or while an attempt is in
		// progress.
		for (TState state : m_connecting_states) {
			PriorityQueue<CCommonConnection<TMessage, TState>> connections =
					m_state_connections_map.get(state);
			if (connections != null) {
				if (!connections.isEmpty())
					return true;
			}
		}
		return is_connecting();
	}

	public HashMap<TConnector, Integer> Get_connectors() {
		// Returns the live map of connectors to their connection counts.
		return m_connector_connection_count_map;
	}

	protected void Connecting_result(TConnector connector,
			int result, CCommonConnection<TMessage, TState> connection) {
		// Cleared first so connect can start the next attempt without tripping its assertion.
		m_connecting_connector = null;
		if (result != 0) {
			// Trying connectors A and B: A reports failure, hasNext is true and B is tried; if B
			// then fails, hasNext is false and queued requests fail with B's code.
			if (!m_if_try_all_connectors) {
				fail_all(result);
				// The retry timer starts only while started and with no connection left.
				if (m_working && get_connections_count() == 0)
					m_timer_connect.Start();
			} else {
				if (!m_next_connector.hasNext()) {
					fail_all(result);
					if (m_working && get_connections_count() == 0)
						m_timer_connect.Start();
				} else {
					connect();
				}
			}
		} else {
			// The connector must be registered, since its count is read and incremented; the
			// connection is observed before Connected so its callbacks reach here, and passing its
			// current state as the old state puts it in that state's queue and flushes waiting
			// messages.
			m_connection_connector_map.put(connection, connector);
			m_connector_connection_count_map.put(connector,
					m_connector_connection_count_map.get(connector) + 1);
			connection.Set_observer(this);
			connection.Connected();
			connection.Set_default_request_timeout(m_request_timeout);
			connection.Set_auto_refresh_request_timer(m_auto_refresh_request_timer);
			Connection_state_changed(connection, connection.Get_state());
		}
	}

	protected void Add_connecting_state(TState state) {
		// Marks a state whose connections still count as connecting.
		m_connecting_states.add(state);
	}

	@Override
	public void Connection_over(CCommonConnection<TMessage, TState> connection) {
		// Ends the tracking that Connection_closed started.
		m_closed_connections.remove(connection);
	}

	@Override
	public void Connection_closed(
			CCommonConnection<TMessage, TState> connection, int reason) {
		TState state = connection.Get_state();
		TConnector connector = m_connection_connector_map.get(connection);
		// The count drops and the connection leaves its queue before the timer check, so a count
		// of 0 already excludes it.
		m_connector_connection_count_map.put(connector,
				m_connector_connection_count_map.get(connector) - 1);
		m_connection_connector_map.remove(connection);
		connections_of(state).remove(connection);
		if (m_working && get_connections_count() == 0)
			m_timer_connect.Start();
		m_closed_connections.add(connection);
		// A close in a connecting state fails the queued requests of every state, with the close
		// reason as the result.
		if (m_connecting_states.contains(state))
			fail_all(reason);
	}

	@Override
	public void Connection_state_changed(
			CCommonConnection<TMessage, TState> connection, TState old_state) {
		assert connection != null;
		// Moves the connection from its old state's queue to its new one, then sends that state's
		// queued messages in order.
		connections_of(old_state).remove(connection);
		connections_of(connection.Get_state()).add(connection);
		if (m_state_message_queue_map.containsKey(connection.Get_state())) {
			LinkedList<SMessage> message_queue =
					m_state_message_queue_map.get(connection.Get_state());
			while (!message_queue.isEmpty()) {
				SMessage message = message_queue.peek();
				// Each message is polled only after sending; a failed request gets Failed with the
				// send result, while a plain message's result is ignored.
				if (message.request != null) {
					int result = connection.Send_request(message.message, message.request);
					if (result != 0) {
						message.request.Failed(result);
					}
				} else {
					connection.Send_message(message.message);
				}
				message_queue.poll();
			}
		}
	}

	@Override
	public void Connection_key_changed(
			CCommonConnection<TMessage, TState> connection, String old_key) {
		// do nothing
	}

	@Override
	public void Connection_request_changed_before(
			CCommonConnection<TMessage,TState> connection) {
		assert connection != null;
		TState state = connection.Get_state();
		// Taken out before its request count changes and re-added afterwards, since a
		// PriorityQueue does not reorder an element already in it.
		connections_of(state).remove(connection);
	}

	@Override
	public void Connection_request_changed_after(
			CCommonConnection<TMessage, TState> connection) {
		// Only a connection that is still connected goes back into a queue.
		if (connection.Is_connected()) {
			TState state = connection.Get_state();
			connections_of(state).add(connection);
		}
	}

	public void Set_max_connections_count(int c) {
		// At this count a busy head connection still takes new messages instead of another
		// connection being opened.
		m_max_connections_count = c;
	}

	public void Ti_connect() {
		// Called when the reconnect timer fires.
		Connect();
	}

	private void fail_all(int result) {
		TreeMap<TState, LinkedList<SMessage>> state_message_queue = m_state_message_queue_map;
		// The map is swapped before the Failed callbacks run, so a callback that sends again
		// queues into the new map instead of the one being drained.
		m_state_message_queue_map = new TreeMap<TState, LinkedList<SMessage>>();
		for (TState state : state_message_queue.keySet()) {
			LinkedList<SMessage> message_queue = state_message_queue.get(state);
			while (!message_queue.isEmpty()) {
				SMessage message = message_queue.peek();
				if (message.request != null) {
					message.request.Failed(result);
				}
				message_queue.poll();
			}
		}
	}

	private int get_connections_count() {
		int count = 0;
		for (TState state : m_state_connections_map.keySet()) {
			// Counts connections in every state, connecting states included.
			count += m_state_connections_map.get(state).size();
		}
		return count;
	}

	private void delete_all_connections() {
		for (TState state : m_state_connections_map.keySet()) {
			for (CCommonConnection<TMessage, TState> connection : m_state_connections_map.get(state)) {
				TConnector connector = m_connection_connector_map.get(connection);
				m_connector_connection_count_map.put(connector,
						m_connector_connection_count_map.get(connector) - 1);
				// Forgotten first, so its closing is not reported back here.
				connection.Set_observer(null);
				// Each connector count is decremented before the connection is disconnected with
				// reason 0x7d; queued requests then fail with the same code.
				connection.Disconnect(0x7d);
			}
		}
		m_state_connections_map.clear();
		m_connection_connector_map.clear();
		fail_all(0x7d);
	}

	// Picks the least used connector, or the next one when trying all connectors
	private int connect() {
		TConnector chosen = null;
		if (!m_if_try_all_connectors) {
			// -1 means no candidate yet; with counts A=2, B=0, C=1, B is chosen, and on a tie the
			// first in HashMap order wins.
			int count = -1;
			for (TConnector it_connector : m_connector_connection_count_map.keySet()) {
				Integer it_count = m_connector_connection_count_map.get(it_connector);
				if (count == -1 || it_count < count) {
					count = it_count;
					chosen = it_connector;
				}
			}
		} else {
			if (m_next_connector.hasNext()) {
				chosen = m_next_connector.next();
			}
		}
		// 2 is the result when no connector is available: none registered, or the iterator is
		// exhausted.
		int result = 2;
		if (chosen != null) {
			assert m_connecting_connector == null;
			m_connecting_connector = chosen;
			result = Connect(chosen);
		}
		// A failure returned directly by Connect clears the attempt, fails queued requests and,
		// while started, restarts the timer even if connections exist.
		if (result != 0) {
			m_connecting_connector = null;
			fail_all(result);
			if (m_working)
				m_timer_connect.Start();
		}
		return result;
	}

	// A state's queue of connections is made when first needed.
	private PriorityQueue<CCommonConnection<TMessage, TState>> connections_of(TState state) {
		if (!m_state_connections_map.containsKey(state)) {
			m_state_connections_map.put(state, new PriorityQueue<CCommonConnection<TMessage, TState>>());
		}
		return m_state_connections_map.get(state);
	}

	private boolean is_connecting() {
		return (m_connecting_connector != null);
	}

	private void Cancel_connecting() {
		// Asks the subclass to cancel and then forgets the attempt; does nothing if none is
		// running.
		if (m_connecting_connector != null) {
			Cancel_connecting(m_connecting_connector);
			m_connecting_connector = null;
		}
	}
}

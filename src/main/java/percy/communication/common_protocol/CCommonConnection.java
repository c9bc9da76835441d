/*
 * Runs one message connection over a transport that a subclass supplies. Received messages are
 * queued and handed one at a time to a single working handler: the pending request with the
 * matching id, a handler for an incoming request, or a plain message handler. A handler ends its
 * turn through Handler_over or Handler_need_more, which frees the slot for the next message.
 * Outgoing requests are tracked by id with their own timers, and all of them fail when the
 * connection closes. While connected, a ping timer and a receiving timeout check the link.
 */
package percy.communication.common_protocol;

import java.util.LinkedList;
import java.util.TreeMap;

import garsazo.function_object.Function;
import garsazo.looper.Looper;
import garsazo.timer.Timer;

import percy.utilities.id_allocator.CUniqueIdGenerator;
import percy.utilities.observer.CObservable;

public abstract class CCommonConnection <TMessage, TState>
		extends CObservable<ICommonConnectionObserver<TMessage, TState>>
		implements Comparable<CCommonConnection <TMessage, TState>>
{
	private final static int DEFAULT_TIMEOUT = 10000;
	/**
	 * The receiving timeout is the ping interval times this, so the default ping interval of 10000
	 * gives 50000.
	 */
	private final static int RECEIVE_TIMEOUT_TO_PING_RATIO = 5;
	
	//Members.
	String m_key;
	LinkedList<TMessage> m_message_queue;
	/**
	 * Pending requests by message id; each id has a FIFO list, so the first request under an id
	 * gets the next matching reply, and an id is removed once its list is empty.
	 */
	TreeMap<String, LinkedList<CCommonRequest<TMessage, TState>>> m_request_map;
	/**
	 * null means the next queued message may be dispatched.
	 */
	CCommonHandler<TMessage, TState> m_working_handler;
	int m_default_timeout;
	TState m_state;
	boolean m_connected;
	Timer m_ping_timer;
	boolean m_auto_refresh_request_timer;
	/**
	 * Makes sure Connection_over is reported at most once.
	 */
	boolean m_closure_notified;
	
	//Constructor/Destructor.
	public CCommonConnection(
			TState initial_state
			)
	{
		m_message_queue = new LinkedList<TMessage>();
		
		m_request_map = new TreeMap<String, LinkedList<CCommonRequest<TMessage, TState>>>();
		
		m_working_handler = null;
		
		m_default_timeout = DEFAULT_TIMEOUT;
		
		m_state = initial_state;
		
		m_connected = false;
		
		try
		{
			// The ping timer calls the public Ti_ping, which is looked up by reflection on the
			// runtime class.
			m_ping_timer = new Timer(
					new Function(this,
							this.getClass().getMethod(
									"Ti_ping")));
			
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			
		} catch (SecurityException e)
		{
			e.printStackTrace();
		}
		
		m_auto_refresh_request_timer = false;
		
		m_closure_notified = false;
		
		m_ping_timer.Set_continuous(true);
		
		// This only stores the interval, because the connection is not connected yet; Connected
		// starts the timer.
		Set_ping_timeout(m_default_timeout);
	}
	@Override
	public void Set_observer(
			ICommonConnectionObserver<TMessage, TState> observer)
	{
		super.Set_observer(observer);
	}
	//Overridable methods.
	/**
	 * Send a message as is to the remote host.
	 * 
	 * @param msg
	 * 	Message to be sent.
	 *  
	 * @return
	 * 	Error code. 0 means sent successfully.
	 */
	protected abstract int Do_send_message(
			TMessage msg
			);
	
	protected abstract void Do_disconnect();
	
	protected abstract void On_connection_closed();
	
	protected abstract TMessage Build_ping_message();
	
	protected abstract CCommonHandlerMessage<TMessage, TState> Build_handler_message(
			String type
			);
	
	protected abstract CCommonHandlerRequest<TMessage, TState> Build_handler_request(
			String type
			);
	
	/**
	 * Empty hook; Handler_over calls stop and then start, so a subclass can restart its receiving
	 * timeout after each handled message.
	 */
	public void Stop_receiving_timer()
	{
	}
	
	public void Start_receiving_timer()
	{
	}
	
	protected abstract void Set_receiving_timeout(int timeout);
	
	protected abstract String Get_id(
			TMessage msg
			);
	
	protected abstract void Set_id(
			TMessage msg,
			String id
			);
	
	protected abstract String Get_type(
			TMessage msg
			);
	
	public int Get_writing_cache_length()
	{
		return 0;
	}
	
	//Protected methods.
	/**
	 * 
	 * @return
	 * 	A string that has a high probability of being unique.
	 */
	protected String Generate_id()
	{
		return CUniqueIdGenerator.Generate_id();
	}
	
	/**
	 * The subclass calls this when the receiving timeout expires; it closes the transport and then
	 * runs the normal close path with reason 104.
	 */
	protected void Receiving_timedout()
	{
		Do_disconnect();
		Connection_closed(104);
	}
	
	/**
	 * Only the first call while connected does anything. It reports the reason, fails every
	 * pending request, stops pings, and reports the final closure unless a handler is still
	 * working or messages are still queued.
	 */
	protected void Connection_closed(
			int reason
			)
	{
		if(m_connected == true)
		{
			m_connected = false;

			ICommonConnectionObserver<TMessage, TState> observer = Get_observer();
			
			if(observer != null)
			{
				observer.Connection_closed(this, reason);
			}
			
			requests_failed(reason);

			m_ping_timer.Stop();
			
			test_connection_closed();
		}
	}

	/**
	 * Queue a received message and dispatch it once no handler is working.
	 */
	protected void Message_received(TMessage msg)
	{
		m_message_queue.offer(msg);

		handle_next_message();
	}
	
	protected int Get_message_queue_length()
	{
		return m_message_queue.size();
	}
	//Public methods.
	public int Send_message(TMessage msg)
	{
		if(m_connected == false)
		{
			return 107;
		}
		
		return Do_send_message(msg);
	}
	
	/**
	 * Returns 22 for a null request, 107 when disconnected, or the send error; the request is
	 * registered only after a send that returns 0.
	 */
	public int Send_request(
			TMessage msg,
			CCommonRequest<TMessage, TState> request
			)
	{
		int ret;
		
		if(request == null)
		{
			ret = 22;
		}
		else if(m_connected == false)
		{
			ret = 107;
		}
		else
		{
			String id = Get_id(msg);
			
			if(id.isEmpty())
			{
				id = Generate_id();
				
				Set_id(msg, id);
			}
			
			// Reading the id back makes the map key match what Get_id will return for the reply.
			id = Get_id(msg);
			
			ret = Send_message(msg);
			
			if(ret == 0)
			{
				ICommonConnectionObserver<TMessage, TState> observer = Get_observer();
				
				if(observer != null)
				{
					observer.Connection_request_changed_before(this);
				}
				
				if(m_request_map.containsKey(id) == false)
				{
					m_request_map.put(id, new LinkedList<CCommonRequest<TMessage, TState>>());
				}
				
				LinkedList<CCommonRequest<TMessage, TState>> request_list = m_request_map.get(id);
				
				request_list.offer(request);
				
				if(observer != null)
				{
					observer.Connection_request_changed_after(this);
				}
				
				request.Set_id(id);
				
				Timer timer = request.Get_timer();
				
				// An interval of 0 takes the connection default, 10000 unless
				// Set_default_request_timeout has changed it.
				if(timer.Get_interval() == 0)
				{
					timer.Set_interval(m_default_timeout);
				}
				
				request.Ready();
				
				request.Set_connection(this);
				
				ret = 0;
			}
		}
		
		return ret;
	}
	
	public void Disconnect(
			int reason
			)
	{
		if(m_connected == true)
		{
			Do_disconnect();
			
			Connection_closed(reason);
		}
	}
	
	public void Handler_over_update()
	{
		boolean notified = test_connection_closed();
		
		if(!notified)
		{
			handle_next_message();
		}
	}
	
	/**
	 * Clears the slot but sends the next dispatch through the looper, so the next handler does not
	 * start inside the current handler's call.
	 */
	public void Handler_over()
	{
		Stop_receiving_timer();
		
		Start_receiving_timer();
		
		restart_request_timer();
		
		assert(m_working_handler != null);
		
		m_working_handler = null;
		
		try
		{
			Looper.Instance().Add_delayed_function_object(
					new Function(this, 
							this.getClass().getMethod(
									"Handler_over_update")));
			
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			
		} catch (SecurityException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * For a request that expects more responses: it stays registered, and the next message is
	 * dispatched at once rather than through the looper.
	 */
	public void Handler_need_more()
	{
		assert(m_working_handler != null);
		
		m_working_handler = null;
		
		handle_next_message();
		
		test_connection_closed();
	}

	/**
	 * The id key, and so Get_requests_count, changes only when the list empties, and only that
	 * change gets observer calls; unknown ids are ignored.
	 */
	public void Remove_request(
			CCommonRequest<TMessage, TState> request
			)
	{
		String id = request.Get_id();
		
		if(m_request_map.containsKey(id) == true)
		{
			LinkedList<CCommonRequest<TMessage, TState>> request_list = m_request_map.get(id);
			
			request_list.remove(request);
			
			if(request_list.isEmpty() == true)
			{
				ICommonConnectionObserver<TMessage, TState> observer = Get_observer();
				
				if(observer != null)
				{
					observer.Connection_request_changed_before(this);
				}
				
				m_request_map.remove(id);
				
				if(observer != null)
				{
					observer.Connection_request_changed_after(this);
				}
			}
		}
	}
	
	/**
	 * If a subclass returns null from Build_ping_message, no ping is sent, though the timer keeps
	 * running.
	 */
	public void Ti_ping()
	{
		TMessage msg = Build_ping_message();
		
		if(msg != null)
		{
			Send_message(msg);
		}
	}

	public void Set_key(String key)
	{
		String old_key = m_key;
		
		m_key = key;

		ICommonConnectionObserver<TMessage, TState> observer = Get_observer();
		
		if(observer != null)
		{
			observer.Connection_key_changed(this, old_key);
		}
	}
	
	public String Get_key()
	{
		return m_key;
	}
	
	public void Set_default_request_timeout(
			int timeout
			)
	{
		m_default_timeout = timeout;
	}
	
	/**
	 * For example, 2000 while connected sets a receiving timeout of 10000 and starts pinging;
	 * while disconnected, Connected applies the value later.
	 */
	public void Set_ping_timeout(int timeout)
	{
		m_ping_timer.Set_interval(timeout);
		
		if(m_connected == true)
		{
			Set_receiving_timeout(timeout * RECEIVE_TIMEOUT_TO_PING_RATIO);
			
			m_ping_timer.Start();
		}
	}
	
	/**
	 * When enabled, every pending request timer is restarted whenever a
	 * handler starts or finishes.
	 * 
	 * @param auto_refresh
	 */
	public void Set_auto_refresh_request_timer(
			boolean auto_refresh
			)
	{
		m_auto_refresh_request_timer = auto_refresh;
	}
	
	public void Set_state(TState state)
	{
		TState old_state = m_state;
		
		m_state = state;
		
		ICommonConnectionObserver<TMessage, TState> observer = Get_observer();
		
		if(observer != null)
		{
			observer.Connection_state_changed(this, old_state);
		}
	}
	
	public TState Get_state()
	{
		return m_state;
	}
	
	/**
	 * This counts distinct ids, not requests, and it is the first key that compareTo uses.
	 */
	public int Get_requests_count()
	{
		return m_request_map.size();
	}
	
	public void Connected()
	{
		m_connected = true;
		
		m_ping_timer.Start();
		
		Set_receiving_timeout(m_ping_timer.Get_interval() * RECEIVE_TIMEOUT_TO_PING_RATIO);
	}
	
	public boolean Is_connected()
	{
		return m_connected;
	}

	//Override methods.
	@Override
	public int compareTo(
			CCommonConnection<TMessage, TState> connection
			)
	{
		// Orders connections by how many request ids they have pending, fewest first; ties fall
		// back to hashCode and return 0 when the hash codes are equal.
		int ret = 0;
		
		if(Get_requests_count() != connection.Get_requests_count())
		{
			ret = Integer.valueOf(Get_requests_count()).compareTo(connection.Get_requests_count());
		}
		else
		{
			ret = Integer.valueOf(hashCode()).compareTo(connection.hashCode());
		}
		
		return ret;
	}
	
	//Private methods.
	private void handle_next_message()
	{
		if(m_working_handler == null
				&& m_message_queue.isEmpty() == false)
		{
			TMessage msg = m_message_queue.peek();
			
			m_message_queue.poll();
			
			String s_id = Get_id(msg);
			
			String type = Get_type(msg);
			
			// This loop runs at most once; each break either picks a handler or leaves none.
			while(true)
			{
				// A reply whose id has a pending request goes to the first request under that id;
				// Response stops its timeout, and the request stays registered until it removes
				// itself.
				if(s_id.isEmpty() == false)
				{
					if(m_request_map.containsKey(s_id) == true)
					{
						LinkedList<CCommonRequest<TMessage, TState>> request_list = m_request_map.get(s_id);
						
						CCommonRequest<TMessage, TState> request = request_list.peek();
						
						m_working_handler = request;
						
						request.Response();
						
						break;
					}
					
					// An id with no pending request is treated as an incoming request, and the id
					// is kept so the reply can carry it.
					CCommonHandlerRequest<TMessage, TState> handler = Build_handler_request(type);
					
					if(handler != null)
					{
						handler.Set_id(s_id);
						
						m_working_handler = handler;
						
						break;
					}
				}
				
				CCommonHandler<TMessage, TState> handler = Build_handler_message(type);
				
				if(handler != null)
				{
					m_working_handler = handler;

					break;
				}
				
				break;
			}

			if(m_working_handler != null)
			{
				m_working_handler.Set_message(msg);
				
				m_working_handler.Set_connection(this);

				restart_request_timer();
				
				m_working_handler.Handle();
			}
			else
			{
				// A message that no handler takes is dropped, and the next queued one is tried.
				handle_next_message();
			}
		}
	}
	
	/**
	 * Returns true only on the single call that reports the closure, which needs disconnection, no
	 * working handler and an empty queue.
	 */
	private boolean test_connection_closed()
	{
		boolean ret = false;
		
		if(m_working_handler == null
				&& m_message_queue.isEmpty() == true
				&& m_connected == false)
		{
			if(m_closure_notified == false)
			{
				m_closure_notified = true;
				
				On_connection_closed();

				ICommonConnectionObserver<TMessage, TState> observer = Get_observer();
				
				if(observer != null)
				{
					observer.Connection_over(this);
				}
				
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * The map is cleared before any Failed callback runs, so a request that calls Remove_request
	 * from Failed finds nothing to remove.
	 */
	private void requests_failed(
			int reason
			)
	{
		TreeMap<String, LinkedList<CCommonRequest<TMessage, TState>>> request_map = 
				(TreeMap<String, LinkedList<CCommonRequest<TMessage, TState>>>)m_request_map.clone();

		ICommonConnectionObserver<TMessage, TState> observer = Get_observer();
		
		if(observer != null)
		{
			observer.Connection_request_changed_before(this);
		}
		
		m_request_map.clear();

		if(observer != null)
		{
			observer.Connection_request_changed_after(this);
		}
		
		for(String id : request_map.keySet())
		{
			LinkedList<CCommonRequest<TMessage, TState>> request_list = request_map.get(id);
			
			for(CCommonRequest<TMessage, TState> request : request_list)
			{
				request.Get_timer().Stop();
				request.Failed(reason);
			}
		}
	}
	
	/**
	 * With auto refresh on, a request times out only after its full interval passes without any
	 * handler starting or finishing.
	 */
	void restart_request_timer()
	{
		if(m_auto_refresh_request_timer == true)
		{
			for(String id : m_request_map.keySet())
			{
				for(CCommonRequest<TMessage, TState> request : m_request_map.get(id))
				{
					request.Get_timer().Restart();
				}
			}
		}
	}
}

/*
 * Base class for processing one message. It holds the message and its connection, which subclasses
 * use in Handle and when they end their turn. The connection is stored as a key in a WeakHashMap,
 * so the handler does not keep it alive.
 */
package percy.communication.common_protocol;

import java.util.WeakHashMap;

public abstract class CCommonHandler
		<TMessage, TState> 
{
	TMessage m_message;
	WeakHashMap<CCommonConnection<TMessage, TState>, CCommonConnection<TMessage, TState>> m_connection;
	
	public CCommonHandler()
	{
		m_connection = new WeakHashMap<CCommonConnection<TMessage, TState>, CCommonConnection<TMessage, TState>>();
	}
	
	public abstract void Handle();
	
	public void Cancel()
	{
		
	}
	
	public TMessage Get_message()
	{
		return m_message;
	}
	
	public CCommonConnection<TMessage, TState> Get_connection()
	{
		return m_connection.keySet().iterator().next();
	}
	
	public void Set_message(
			TMessage message
			)
	{
		m_message = message;
	}
	
	public void Set_connection(
			CCommonConnection<TMessage, TState> connection
			)
	{
		m_connection.put(connection, connection);
	}
}

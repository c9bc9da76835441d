/*
 * Handler for an incoming request; Handler_over stamps the response with the request id, sends it,
 * and then ends its turn.
 */
package percy.communication.common_protocol;

public abstract class CCommonHandlerRequest
		<TMessage, TState>
		extends CCommonHandler
		<TMessage, TState>
{
	String m_id;
	
	public void Set_id(
			String id
			)
	{
		m_id = id;
	}
	
	protected void Handler_over(
			TMessage response
			)
	{
		CCommonConnection<TMessage, TState> connection = Get_connection();
		
		connection.Set_id(response, m_id);
		
		connection.Send_message(response);
		
		connection.Handler_over();
	}
}

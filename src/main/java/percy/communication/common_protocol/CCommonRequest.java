/*
 * An outgoing request waiting for a response, registered by Send_request under its message id with
 * a one-shot timer. On timeout it unregisters itself and fails with reason 110. Handler_over
 * unregisters it after a response, while Need_more restarts the timer and keeps it registered.
 */
package percy.communication.common_protocol;

import garsazo.function_object.Function;
import garsazo.timer.Timer;

public abstract class CCommonRequest
		<TMessage, TState>
		extends CCommonHandler
		<TMessage, TState>
{
	String m_id;
	
	Timer m_timer;
	
	//Constructor/Destructor.
	public CCommonRequest()
	{
		try
		{
			// Ti_timeout is found by reflection on the runtime class, so it must stay public.
			m_timer = new Timer(new Function(this, 
					this.getClass().getMethod("Ti_timeout")));
			
		} catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			
		} catch (SecurityException e)
		{
			e.printStackTrace();
		}
		
		m_timer.Set_continuous(false);
	}
	
	//Public methods.
	public Timer Get_timer()
	{
		return m_timer;
	}
	
	public void Set_id(String id)
	{
		m_id = id;
	}
	
	public String Get_id()
	{
		return m_id;
	}
	
	public void Response()
	{
		m_timer.Stop();
	}
	
	public void Ti_timeout()
	{
		Get_connection().Remove_request(this);
		
		Failed(110);
	}
	
	public void Ready()
	{
		m_timer.Start();
	}
	
	public abstract void Failed(
			int reason
			);
	
	//Protected methods.
	protected void Handler_over()
	{
		Get_connection().Remove_request(this);
		
		Get_connection().Handler_over();
	}
	
	protected void Need_more()
	{
		m_timer.Start();
		
		Get_connection().Handler_need_more();
	}
}

/*
 * Receives connection events: before and after pairs around changes to request ids, closure with
 * its reason, key and state changes with their old values, and Connection_over once everything has
 * finished.
 */
package percy.communication.common_protocol;

public interface ICommonConnectionObserver<TMessage, TState>
{
	void Connection_request_changed_before(CCommonConnection<TMessage, TState> sender);
	
	void Connection_request_changed_after(CCommonConnection<TMessage, TState> sender);
	
	void Connection_closed(CCommonConnection<TMessage, TState> sender, int reason);
	
	void Connection_key_changed(CCommonConnection<TMessage, TState> sender, String old_key);
	
	void Connection_over(CCommonConnection<TMessage, TState> sender);
	
	void Connection_state_changed(CCommonConnection<TMessage, TState> sender, TState old_state);
}

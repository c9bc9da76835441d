/*
 * Handler for a plain message; Handler_over ends its turn on the connection.
 */
package percy.communication.common_protocol;

public abstract class CCommonHandlerMessage
		<TMessage, TState>
		extends CCommonHandler
		<TMessage, TState>
{
	protected void Handler_over()
	{
		Get_connection().Handler_over();
	}
}

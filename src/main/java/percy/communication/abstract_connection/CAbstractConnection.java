/*
 * Base for a connection: subclasses implement sending and disconnecting, and report incoming bytes
 * and closing through the protected methods, which forward them to the observer set with
 * Set_observer.
 */
package percy.communication.abstract_connection;

import percy.utilities.observer.CObservable;

public abstract class CAbstractConnection {
	private CObservable<IAbstractConnectionObserver> m_observer = new CObservable<IAbstractConnectionObserver>();

	public void Set_observer(IAbstractConnectionObserver observer) {
		m_observer.Set_observer(observer);
	}

	public abstract int Send(byte[] bytes);
	public abstract void Disconnect();

	protected void Data_received(byte[] bytes) {
		m_observer.Get_observer().Data_received(this, bytes);
	}

	protected void Connection_closed() {
		m_observer.Get_observer().Connection_closed(this);
	}
}

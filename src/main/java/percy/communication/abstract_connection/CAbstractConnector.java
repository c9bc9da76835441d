/*
 * Base for a connector: Connect stores the observer and starts Do_connect, or returns 0x10 without
 * touching the observer while an attempt is running; subclasses report the outcome through
 * Connecting_result.
 */
package percy.communication.abstract_connection;

import percy.utilities.observer.CObservable;

public abstract class CAbstractConnector {
	private CObservable<IAbstractConnectorObserver> m_observer = new CObservable<IAbstractConnectorObserver>();

	protected abstract int Do_connect();
	public abstract void Cancel_connecting();
	protected abstract boolean Is_connecting();

	public int Connect(IAbstractConnectorObserver connector_observer) {
		int ret = 0;
		if (Is_connecting()) {
			ret = 0x10;
		} else {
			m_observer.Set_observer(connector_observer);
			ret = Do_connect();
		}
		return ret;
	}

	protected void Connecting_result(int result, CAbstractConnection connection) {
		m_observer.Get_observer().Connecting_result(this, result, connection);
	}
}

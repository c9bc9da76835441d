package percy.utilities.observer;

import java.util.WeakHashMap;

/**
 * This holds at most one observer, weakly. Once the observer is otherwise unreachable, it can
 * disappear.
 */
public class CObservable<TObserver>{
	private WeakHashMap<TObserver, TObserver> m_observer = new WeakHashMap<TObserver, TObserver>();
	
	public void Set_observer(TObserver observer) {
		m_observer.clear();
		if (null != observer)
			m_observer.put(observer, observer);
	}
	
	public TObserver Get_observer() {
		// This throws NoSuchElementException when no observer is set or the observer was
		// collected.
		return m_observer.keySet().iterator().next();
	}
}

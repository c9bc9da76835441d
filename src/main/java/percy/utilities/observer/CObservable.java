package percy.utilities.observer;

import java.util.Iterator;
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
		// null when no observer is set or the observer was collected.
		Iterator<TObserver> observers = m_observer.keySet().iterator();
		return observers.hasNext() ? observers.next() : null;
	}
}

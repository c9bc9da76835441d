/*
 * Keeps the current thread's started timers in a priority queue ordered by deadline. The first
 * call to Instance on a thread registers that manager with that thread's Looper. Each Looper
 * round, Update pops due timers and calls their Timeout.
 */
package garsazo.timer;

import java.util.PriorityQueue;

import garsazo.looper.IUpdatee;
import garsazo.looper.Looper;

///
/// \class	TimerManager
///	\brief	定时器管理器。
///
public class TimerManager implements IUpdatee {
	public static TimerManager Instance() {
		TimerManager instance = TimerManager.s_instance.get();
		if (instance == null) {
			instance = new TimerManager();
			TimerManager.s_instance.set(instance);
		}
		return instance;
	}

	///
	/// \brief	增加一个定时器。
	///	\return 是否成功添加。
	///
	public Boolean Add_timer(Timer timer) {
		return this.m_timers.add(timer);
	}

	@Override
	public Boolean Update() {
		// The time is read once, so timers that Timeout requeues with a deadline still at or
		// before it fire again in the same call. The loop stops at the first head not yet due, and
		// the method always returns true.
		long now = System.currentTimeMillis();

		while (true) {
			Boolean should_continue = false;

			Timer timer = null;
			if (this.m_timers.size() != 0) {
				timer = this.m_timers.peek();
				if (timer.Get_deadline() <= now) {
					this.m_timers.remove();
					should_continue = true;
				}
			}

			if (!should_continue) {
				return true;
			}
			timer.Timeout();
		}
	}

	public Boolean Remove_timer(Timer timer) {
		return this.m_timers.remove(timer);
	}

	/**
	 * Registration happens in the constructor, so each manager made is updated by the Looper of
	 * the thread that built it.
	 */
	public TimerManager() {
		Looper.Instance().Add_updatee(this);
	}

	///
	///	\brief	保存所有已启动的定时器。
	///
	private PriorityQueue<Timer> m_timers = new PriorityQueue<Timer>();
	///
	///	\brief	用以实现单例。
	///
	private static ThreadLocal<TimerManager> s_instance = new ThreadLocal<TimerManager>();
}

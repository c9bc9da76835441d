/*
 * Implements a one-shot or repeating timer that is queued by deadline in the current thread's
 * TimerManager. Start sets the deadline and queues it, and TimerManager calls Timeout once it is
 * due. m_left_time holds time still owed: Timeout first moves the deadline by it and requeues
 * without firing. This lets Set_interval and Restart move expiry later without touching the queue.
 */
package garsazo.timer;

import garsazo.function_object.Function;

///
/// \class	Timer
///	\brief	定时器。
/// \see	TimerManager
///
public class Timer implements Comparable<Timer>{
	public Timer(Function callback) {
		this.m_callback = callback;
	}

	///
	///	\brief	获取定时器触发的截止时间，单位为ms。
	///
	public long Get_deadline() {
		return this.m_deadline_time;
	}

	///
	/// \brief	执行超时到期处理。
	///
	public void Timeout() {
		Boolean execute = false;

		// Example: interval raised from 1000 to 1500 while running gives left 500, so the first
		// Timeout pushes the deadline 500 ms later and only the next one fires.
		if (this.m_left_time != 0) {
			this.m_deadline_time += this.m_left_time;
			this.m_left_time = 0;
			TimerManager.Instance().Add_timer(this);
		} else {
			assert(this.m_state == ETimerState.ETS_Running);
			if (this.m_continuous) {
				//	继续定时。
				this.m_deadline_time += this.m_interval;
				// A precise timer keeps adding the interval even when late. A non-precise one
				// moves a past deadline up to the current time.
				if (!this.m_precise) {
					long now = System.currentTimeMillis();
					if (this.m_deadline_time < now) {
						this.m_deadline_time = now;
					}
				}
				TimerManager.Instance().Add_timer(this);
			} else {
				this.m_continuous = false;
				this.m_state = ETimerState.ETS_Stopped;
			}
			
			execute = true;
		}

		// The callback runs last, after the timer is requeued or stopped, so it can safely call
		// Start, Stop or Set_interval.
		if (execute) {
			this.m_callback.Call();
		}
	}

	///
	///	\brief	设置计时方式。
	///	\param	continuous 如果为false，则一次性计时，只触发一次。
	/// 如果为true，则循环计时，周期触发。默认为false。
	///
	public void Set_continuous(Boolean continuous) {
		this.m_continuous = continuous;
	}

	///
	/// \brief	设置计时时间。
	///	\param	interval 计时时间。
	/// 如果定时器未启动，则计时时间仅设置，不立即启动定时器。
	/// 如果定时器未到期，则定时器到期时间推后。
	/// 如果定时器已到期，则延迟到期。
	///
	public void Set_interval(int interval) {
		if (interval < 0) {
			return;
		}

		switch (this.m_state) {
		case ETS_Running:
			//	如果定时器已经在运行，则看新设置的定时时间。
			if (interval == 0) {
				//	新的定时时间为0，则停掉定时器。
				this.Stop();
			} else {
				//	新的定时时间不为0，则比较新旧定时时间。
				int diff = interval - this.m_interval;
				// Example: interval 1000, left 0, new 600: diff -400, sum -400 < 0, so the timer
				// is requeued 400 ms earlier. New 1500 instead just adds 500 to left.
				if (this.m_left_time + diff >= 0) {
					//	本次设置的时间不影响正常的定时动作。
					this.m_left_time += diff;
				} else {
					//	本次新设置的定时时间使到期时刻提前，
					//	则重新计算到期时刻并重新加入管理器。
					TimerManager.Instance().Remove_timer(this);
					this.m_deadline_time += (this.m_left_time + diff);
					this.m_left_time = 0;
					TimerManager.Instance().Add_timer(this);
				}
			}
			break;
		case ETS_Suspended:
			//	如果定时器已经被冻结，则简单更改剩余时间。
			int diff = interval - this.m_interval;
			this.m_left_time += diff;
			break;
		case ETS_Stopped:
			break;
		default:
			assert(false);
			break;
		}

		// The interval is stored in every state, so a stopped timer uses it on the next Start.
		this.m_interval = interval;
	}

	///
	///	\brief	停止（剩余时间消失）。
	///
	public void Stop() {
		if (this.m_state != ETimerState.ETS_Stopped) {
			TimerManager.Instance().Remove_timer(this);
			this.m_state = ETimerState.ETS_Stopped;
		}
	}

	///
	///	\brief	启动定时器。
	///	\return 错误码。
	///
	public int Start() {
		int ret = 0;

		// Returns 1 if not stopped and 22 if the interval is 0; on success the state becomes
		// Running.
		if (this.m_state != ETimerState.ETS_Stopped) {
			ret = 1;	//	定时器已启动。
		} else if (this.m_interval == 0) {
			ret = 22;	//	未设定间隔。
		} else {
			this.m_left_time = 0;
			long now = System.currentTimeMillis();
			this.m_deadline_time = this.m_interval + now;
			TimerManager.Instance().Add_timer(this);
			this.m_state = ETimerState.ETS_Running;
		}

		return ret;
	}

	///
	///	\brief	获取定时间隔。
	///
	public int Get_interval() {
		return this.m_interval;
	}

	///
	///	\brief	重新启动。
	///	\note	该方法只在运行时和冻结时起作用。
	///
	public void Restart() {
		switch (this.m_state) {
		case ETS_Running:
			long now = System.currentTimeMillis();
			long left_time = this.m_deadline_time - now;
			// Owed time is what has already elapsed. Example: interval 1000 with 300 ms left gives
			// left 700, so expiry lands 1000 ms after the restart.
			this.m_left_time = this.m_interval - left_time;
			break;
		case ETS_Suspended:
			this.m_left_time = 0;
			this.m_state = ETimerState.ETS_Stopped;
			this.Start();
			break;
		case ETS_Stopped:
			break;
		default:
			assert(false);
			break;
		}
	}

	@Override
	public int compareTo(Timer another) {
		if (this.m_deadline_time != another.m_deadline_time) {
			// Equal deadlines fall back to hashCode, so distinct timers due at the same moment can
			// both sit in the queue.
			return Long.valueOf(this.m_deadline_time).compareTo(another.m_deadline_time);
		} else {
			return Integer.valueOf(this.hashCode()).compareTo(another.hashCode());
		}
	}
	
	///
	///	\brief	定时器的定时状态。
	///
	private enum ETimerState {
		ETS_Stopped,
		ETS_Running,
		ETS_Suspended,
	}

	///
	///	\brief	定时器状态。
	///	\default	ETS_Stopped。
	///
	private ETimerState m_state = ETimerState.ETS_Stopped;
	///
	///	\brief	是否循环定时。
	///	\default	false。
	///
	private Boolean m_continuous = false;
	///
	///	\brief	定时间隔，单位ms。
	///	\default	0。
	///
	private int m_interval = 0;
	///
	/// \brief	是否精准定时。
	///	\brief	精准定时是指当主循环的到期触发处存在溢出定时时间时，该定
	/// 时器的下次到期触发点会根据此标记进行不同的处理。
	///	\brief	精准定时会简单累加溢出的时间。
	/// 非精准定时的下次到期时刻不早于当前时间。
	///	\default false。
	///
	private Boolean m_precise = false;
	///
	///	\brief	定时器触发的截止时间。
	///	\note	该时间仅在启动的情况下有效。
	///	\default	0。
	///
	private long m_deadline_time = 0;
	///
	/// \brief	冻结超时定时器后，尚未经过的时间。
	///	\default	0。
	///
	private long m_left_time = 0;
	///
	///	\brief	定时器触发超时回调函数对象。
	///
	private Function m_callback;
}

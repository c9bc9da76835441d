/*
 * Holds one shared java.util.Timer, created when the class loads; the no-argument Timer
 * constructor starts a non-daemon background thread.
 */
package garsazo;

import java.util.Timer;

public class TimerManager
{
	//	获取单例的TimerManager对象
	public static TimerManager instance() {
		return INSTANCE;
	}

	//	返回底层的定时器。
	public Timer getTimer() {
		return this.timer;
	}

	///
	/// \brief 底层的定时器。
	///
	private Timer timer;

	public TimerManager() {
		this.timer = new Timer();
	}

	private static TimerManager INSTANCE = new TimerManager();
}

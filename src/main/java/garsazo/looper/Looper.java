package garsazo.looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.WeakHashMap;

import garsazo.function_object.Function;

///
/// \class	Looper
///	\brief	主循环。
///
public class Looper {
	///
	/// \brief	获取唯一实例。
	///
	public static Looper Instance() {
		Looper instance = Looper.s_instance.get();
		if (instance == null) {
			instance = new Looper();
			s_instance.set(instance);
		}
		return instance;
	}

	///
	/// \brief	添加主循环更新上下文。
	///	\param	updatee 更新接口。
	///
	public void Add_updatee(IUpdatee updatee) {
		// Keys are weak, so an updatee no longer referenced elsewhere drops out without
		// Remove_updatee. Adding the same one twice keeps one entry.
		this.m_updatees.put(updatee, Boolean.TRUE);
	}

	///
	/// \brief	删除主循环更新上下文。
	///
	public void Remove_updatee(IUpdatee updatee) {
		this.m_updatees.remove(updatee);
	}

	///
	/// \brief	运行主循环。
	///	\param	period 运行周期。
	///
	public void Run(int period) {
		while (true) {
			long now = System.currentTimeMillis();
			long next_time = now + period;

			// Stops for good once any updatee returns false.
			Boolean continu = this.Update();
			if (!continu) {
				break;
			}

			now = System.currentTimeMillis();
			// Sleeps only for what is left of the period, and an overrun starts the next round at
			// once. With period 50 and an Update taking 20 ms, it sleeps 30 ms.
			if (now < next_time) {
				try {
					Thread.sleep(next_time - now);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	///
	/// \brief	添加延迟执行的函数对象。
	///	\param	function 函数对象。
	/// \note	函数对象在下一次更新主循环时被调用。
	///
	public void Add_delayed_function_object(Function function) {
		this.m_delayed_function_queue.offer(function);
	}

	///
	/// \brief	更新主循环。
	/// \return 是否继续运行主循环。
	///
	public Boolean Update() {
		// Updatees run in no set order. The first one returning false ends the round and skips the
		// rest, including delayed functions. A copy is iterated, so an updatee may be added or
		// removed during the round.
		Iterator<IUpdatee> iterator = new ArrayList<IUpdatee>(this.m_updatees.keySet()).iterator();
		while (iterator.hasNext()) {
			IUpdatee updatee = iterator.next();
			Boolean continu = updatee.Update();
			if (!continu) {
				return false;
			}
		}

		// Functions queued by a running function are also run in this same drain.
		while (!this.m_delayed_function_queue.isEmpty()) {
			Function function = this.m_delayed_function_queue.poll();
			function.Call();
		}

		return true;
	}

	///
	/// \brief	更新接口列表。
	///
	private WeakHashMap<IUpdatee, Boolean> m_updatees = new WeakHashMap<IUpdatee, Boolean>();
	///
	/// \brief	延迟执行的函数对象队列。
	///
	private LinkedList<Function> m_delayed_function_queue = new LinkedList<Function>();
	///
	/// \brief	唯一实例。
	///
	private static ThreadLocal<Looper> s_instance = new ThreadLocal<Looper>();
}

/*
 * Drives the current thread's Looper from an Android CountDownTimer. Each instance lasts 1000 ms
 * and ticks every 10 ms. Each tick calls Looper.Update, and onFinish starts the countdown again,
 * so ticking goes on until cancelled.
 */
package garsazo.looper;

import android.os.CountDownTimer;

///
/// \class	CAndroidLooper
///	\brief	安卓主循环。
///
public class CAndroidLooper extends CountDownTimer {
	///
	/// \brief	获取唯一实例。
	///
	public static CAndroidLooper Instance() {
		CAndroidLooper instance = CAndroidLooper.s_instance.get();
		if (instance == null) {
			instance = new CAndroidLooper();
			CAndroidLooper.s_instance.set(instance);
		}
		return instance;
	}

	///
	///	\brief	启动该控制上下文。
	///
	public void Start() {
		this.start();
	}

	@Override
	public void onFinish() {
		this.start();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// The Update result is ignored, so an updatee returning false does not stop the ticks.
		Looper.Instance().Update();
	}

	public CAndroidLooper() {
		super(1000, 10);
	}
	
	private static ThreadLocal<CAndroidLooper> s_instance = new ThreadLocal<CAndroidLooper>();
}

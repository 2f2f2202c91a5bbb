package com.badoo.mobile.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Badoo's android-weak-handler library, which is not served: a small replacement that
 * posts to an android.os.Handler on the main looper.
 */
public class WeakHandler {

	/**
	 * Always posts to the main looper, unlike the library, whose plain WeakHandler posts to the
	 * creating thread's looper.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public final boolean postDelayed(Runnable r, long delayMillis) {
		return mHandler.postDelayed(r, delayMillis);
	}

	public final void removeCallbacksAndMessages(Object token) {
		mHandler.removeCallbacksAndMessages(token);
	}
}

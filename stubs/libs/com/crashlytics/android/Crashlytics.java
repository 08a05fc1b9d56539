// Stand-in for the Crashlytics kit (com.crashlytics.android), a crash reporting service that is
// not served by any registry here. Its reports go to the device log instead of a server.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Logs each uncaught exception as a crash report, then hands it on to the handler that was there
 * before.
 */
public class Crashlytics extends Kit implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler mPreviousHandler;

	@Override
	protected void onStart(Context context) {
		mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Log.e("Crashlytics", "Crash report: uncaught exception in thread " + thread.getName(), throwable);
		if (mPreviousHandler != null) {
			mPreviousHandler.uncaughtException(thread, throwable);
		}
	}
}

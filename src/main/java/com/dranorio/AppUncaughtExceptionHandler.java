package com.dranorio;

import android.content.Context;

import com.dranorio.utils.Log;

public class AppUncaughtExceptionHandler  implements Thread.UncaughtExceptionHandler{
	Context moContext;
	public static final String TAG = "AppUncaughtExceptionHandler";

	/**
	 * Read once, when this object is built, so it holds whichever handler was the default before
	 * this one gets installed.
	 */
	Thread.UncaughtExceptionHandler moDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	
	public AppUncaughtExceptionHandler() {
		Log.i(TAG,"UncaughtException");
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Logged first, then passed on so the previous handler still runs.
		Log.logException(TAG,ex);
		moDefaultUncaughtExceptionHandler.uncaughtException(thread,  ex);

	}

}

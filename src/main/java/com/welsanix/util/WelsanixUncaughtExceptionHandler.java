package com.welsanix.util;

import android.util.Log;

/**
 * Logs an uncaught exception, then hands it on to the handler that was in place before.
 */
public class WelsanixUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	/**
	 * Captured when this object is constructed, so create it before installing it as default;
	 * otherwise it would hand exceptions to itself.
	 */
	private final Thread.UncaughtExceptionHandler _previous = Thread.getDefaultUncaughtExceptionHandler();

	public void uncaughtException(Thread thread, Throwable ex)
	{
		Log.e("WelsanixApplication", "Uncaught exception in " + thread.getName(), ex);
		if (_previous != null)
			_previous.uncaughtException(thread, ex);
	}
}

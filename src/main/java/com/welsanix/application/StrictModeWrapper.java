package com.welsanix.application;

import android.os.StrictMode;

/**
 * Lets the app open its sockets and HTTP connections from the threads that call them: the
 * thread policy is relaxed so network calls on the main thread are not refused.
 */
public class StrictModeWrapper
{
	/**
	 * Must run before the first network call made on the main thread.
	 */
	public static void init()
	{
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
	}
}

package com.google.android.apps.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics tracker library, which no registry here serves. It keeps the
 * members the app calls and sends nothing anywhere: events are only counted while started.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();
	private boolean started;
	private int queued;

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void start(String accountId, int dispatchPeriod, Context context) {
		started = true;
	}

	public void trackEvent(String category, String action, String label, int value) {
		if (started)
			queued++;
	}

	/**
	 * This stub always returns true and sends nothing, unlike the library, which sends the stored
	 * events to Google Analytics.
	 */
	public boolean dispatch() {
		queued = 0;
		return true;
	}

	public void stop() {
		started = false;
	}
}

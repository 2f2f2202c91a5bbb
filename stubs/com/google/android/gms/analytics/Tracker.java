package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics (Google Play services), which is not served: a tracker that sends
 * nothing.
 */
public class Tracker {

	Tracker() {
	}

	/**
	 * The SDK's Tracker also has send and set.
	 */
	public void enableAutoActivityTracking(boolean enabled) {
	}
}

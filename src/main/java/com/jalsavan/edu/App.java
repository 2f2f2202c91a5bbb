package com.jalsavan.edu;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: keeps the application context for static helpers, starts Parse (push) and
 * hands out the analytics tracker.
 */
public class App extends Application {

	/**
	 * App version sent to the game server as v=.
	 */
	public static final String VERSION = "1.0";

	/**
	 * Schema version of the local database (DB_Helper).
	 */
	public static final int VERSION_ID = 1;

	/**
	 * Set in onCreate and null before that, so static helpers such as DeviceInfo must not run
	 * earlier.
	 */
	public static Context contextOfApplication;

	/**
	 * True until the games screen has been shown once.
	 */
	public static boolean showSplash = true;

	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		contextOfApplication = getApplicationContext();
		// Parse is set up once per process here, before any activity starts.
		com.parse.Parse.initialize(this, getString(R.string.parse_application_id), getString(R.string.parse_client_id));
	}

	public static Context getContextOfApplication() {
		return contextOfApplication;
	}

	/**
	 * One tracker per name, created on first use.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		// Because the method is synchronized, two concurrent first calls cannot each create a
		// tracker for the same name.
		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTrackers.put(trackerId, analytics.newTracker(R.xml.app_tracker));
		}
		return mTrackers.get(trackerId);
	}
}

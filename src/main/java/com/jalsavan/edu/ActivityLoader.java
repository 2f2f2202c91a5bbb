package com.jalsavan.edu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts a screen by its simple class name (the ssN constants), with an optional bundle as
 * extras, and finishes the calling screen. Screens slide in from the right, or from the left when
 * going back.
 */
public class ActivityLoader {

	/**
	 * Each value must equal the simple name of an activity class in this package. load() resolves
	 * it by reflection, so a wrong name only fails at run time.
	 */
	public static final String ss3 = "SS3GamesUpdatedActivity";
	public static final String ss4 = "SS4NewGameActivity";
	public static final String ss6 = "SS6RunningGameActivity";
	public static final String ss10 = "SS10SettingsActivity";
	public static final String ss11 = "SS11StatisticActivity";
	public static final String ss15 = "SS15ChatPartnerActivity";
	public static final String ss16 = "SS16ProfilesActivity";
	public static final String ss17 = "SS17Terms";
	public static final String ss18 = "SS18CompetitionActivity";

	/**
	 * Action for load(act, name, action): the transition of going back.
	 */
	public static final int actionGoBack = 1;

	private static final int actionGoForward = 0;

	public static void load(Activity act, String activityName) {
		load(act, activityName, null, actionGoForward);
	}

	public static void load(Activity act, String activityName, Bundle bundle) {
		load(act, activityName, bundle, actionGoForward);
	}

	public static void load(Activity act, String activityName, int action) {
		load(act, activityName, null, action);
	}

	private static void load(Activity act, String activityName, Bundle bundle, int action) {
		Class<?> activityClass;
		try {
			// An unknown name logs the stack trace and returns. Nothing is started and the caller
			// is not finished.
			activityClass = Class.forName("com.jalsavan.edu." + activityName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return;
		}
		Intent intent = new Intent(act.getApplicationContext(), activityClass);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		act.startActivity(intent);
		// Any action other than actionGoBack gets the forward transition.
		if (action == actionGoBack) {
			act.overridePendingTransition(R.anim.slide_in_left, R.anim.fadeout2);
		} else {
			act.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout2);
		}
		// The caller is finished after the start, so going back means loading the previous screen
		// again by name.
		act.finish();
	}
}

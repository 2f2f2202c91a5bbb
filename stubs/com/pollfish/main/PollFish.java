package com.pollfish.main;

import android.app.Activity;

import com.pollfish.constants.Position;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;

import java.util.Map;

/**
 * Stand-in for the Pollfish survey SDK, which is not served: no survey is ever available, so
 * nothing is shown and no listener is called.
 */
public final class PollFish {

	private PollFish() {
	}

	/**
	 * The listeners are kept nowhere, so even surveyNotAvailableListener is never called in this
	 * stub, unlike the Pollfish SDK, which reports through it when it finds no survey.
	 */
	public static void init(Activity activity, String apiKey, Position position, int padding,
			PollfishSurveyReceivedListener surveyReceivedListener,
			PollfishSurveyNotAvailableListener surveyNotAvailableListener,
			PollfishSurveyCompletedListener surveyCompletedListener,
			PollfishOpenedListener openedListener, PollfishClosedListener closedListener,
			PollfishUserNotEligibleListener userNotEligibleListener) {
	}

	public static void customInit(Activity activity, String apiKey, Position position, int padding,
			PollfishSurveyReceivedListener surveyReceivedListener,
			PollfishSurveyNotAvailableListener surveyNotAvailableListener,
			PollfishSurveyCompletedListener surveyCompletedListener,
			PollfishOpenedListener openedListener, PollfishClosedListener closedListener,
			PollfishUserNotEligibleListener userNotEligibleListener) {
	}

	public static void show() {
	}

	public static void hide() {
	}

	public static void setAttributesMap(Map<String, String> attributes) {
	}
}

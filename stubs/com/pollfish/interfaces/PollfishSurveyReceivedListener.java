package com.pollfish.interfaces;

/**
 * Stand-in for the Pollfish SDK, which is not served: survey callback. The stand-in never calls
 * it, since no survey is ever available.
 */
public interface PollfishSurveyReceivedListener {

	void onPollfishSurveyReceived(boolean playfulSurveys, int surveyPrice);
}

/*
 * Sets up the Pollfish survey SDK for one activity in either an icon mode or a message-box mode,
 * and reacts to the SDK's callbacks. The constructor stores the mode, builds six listeners and
 * attaches a "FacebookID" attribute, then calls the SDK's `init` (icon mode) or `customInit`
 * followed by `hide` (message-box mode). The survey-received listener decides from the survey
 * price whether to prompt with a dialog or hide the panel. The completed and not-eligible
 * listeners report to the web API through `AsyncApiCall`, with the activity as the callback
 * target. The static `msgboxIsOpen` flag is shared by every instance; the constructor, the closed
 * listener and the dialog's No button clear it.
 */
package com.jalsavan.edu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pollfish.constants.Position;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;
import com.pollfish.main.PollFish;
import com.jalsavan.edu.util.CustomAlertDialog;

import java.util.HashMap;
import java.util.Map;

public class Pollfish implements AsyncApiCallOnTaskCompleted{
	
	/**
	 * Both the survey-completed and the not-eligible web calls are tagged with this request id.
	 */
	private final int ASYNC_REGISTERPOLLFISH = 1;
	
	/**
	 * Static, so one flag covers all instances; while it is true, later survey-received callbacks
	 * show no further dialog.
	 */
	private static boolean msgboxIsOpen = false;
	
    /**
     * Survey price cut-off: a price of 40 may trigger the prompt dialog, while a price of 60 hides
     * the panel instead.
     */
    private static final int SHOW_POLLFISH_PICE_THRESHOLD = 50;
	private static final int MODE_NO_SHOW = 0;
	public static final int MODE_SHOW_ICON = 1;
	public static final int MODE_SHOW_MSG_BOX = 2;
	
	// values set by function setMode()
	private int mode = MODE_NO_SHOW;
	
	/**
	 * Set by the opened listener, cleared by the closed listener, and read by `isOpened()`.
	 */
	private boolean pollfishIsOpen = false;
	/**
	 * Read when a survey arrives rather than at construction, so `setMsgBoxText` only needs to be
	 * called before the first survey is received.
	 */
	private String msgBoxText = "";
	
	/**
	 * `act` must also implement `AsyncApiCallOnTaskCompleted`, because the listeners cast it to
	 * that type. A mode other than the two public values leaves the SDK uninitialised.
	 */
	public Pollfish(final Activity act, final int mode) {
		msgboxIsOpen = false;
		
		String pollfishApi = act.getString(R.string.pollfish_api);
		Position pollfishPosition = Position.MIDDLE_RIGHT;
		int padding = -80;
		
		setMode(mode);
		
		PollfishSurveyReceivedListener pollfishSurveyReceivedListener = new PollfishSurveyReceivedListener() {
			@Override
			public void onPollfishSurveyReceived(boolean playfulSurveys, int surveyPrice) {
				// This tests the constructor argument `mode`, which the listener captures, not the
				// field.
				if(mode==MODE_SHOW_MSG_BOX && msgboxIsOpen==false) {
					if(surveyPrice<=SHOW_POLLFISH_PICE_THRESHOLD){
						msgboxIsOpen = true;
						CustomAlertDialog alert = buildPollFishMsgBox(act,msgBoxText);
						alert.show();
					}
				}
				// This check runs in either mode, so any survey priced above the threshold keeps
				// the panel hidden.
				if(surveyPrice>SHOW_POLLFISH_PICE_THRESHOLD){
					PollFish.hide();
				}
			}
		};
		
 		PollfishSurveyNotAvailableListener pollfishSurveyNotAvailableListener = new PollfishSurveyNotAvailableListener() {
			 @Override
			 public void onPollfishSurveyNotAvailable() {}
		 };
		 
		PollfishSurveyCompletedListener pollfishSurveyCompletedListener = new PollfishSurveyCompletedListener() {
			@Override
			public void onPollfishSurveyCompleted(boolean playfulSurveys, int surveyPrice) {
				// Resets the stored value that the icon-mode check in the constructor reads
				// through `LocalStorage.getPollfish()`.
				LocalStorage.setPollfish(0);
				AsyncApiCall ac = new AsyncApiCall(ASYNC_REGISTERPOLLFISH, (AsyncApiCallOnTaskCompleted) act, true);
				ac.execute(new String[] { WebApi.registerPollfish(playfulSurveys, surveyPrice) });
			}
		};
		
		PollfishOpenedListener pollfishOpenedListener = new PollfishOpenedListener() {
			@Override
			public void onPollfishOpened() {
				pollfishIsOpen = true;
			}
		};
		
		PollfishClosedListener pollfishClosedListener = new PollfishClosedListener() {
			@Override
			public void onPollfishClosed() {
				pollfishIsOpen = false;
				msgboxIsOpen = false;
			}
		};				


		PollfishUserNotEligibleListener pollfishUserNotEligibleListener = new PollfishUserNotEligibleListener() {
			@Override
			public void onUserNotEligible() {				
				AsyncApiCall ac = new AsyncApiCall(ASYNC_REGISTERPOLLFISH, (AsyncApiCallOnTaskCompleted) act, false);
				ac.execute(new String[] { WebApi.deniedPollfish() });
				// Only icon mode shows this one-button notice; the denial is reported to the web
				// API in every mode.
				if(mode==MODE_SHOW_ICON){
					String msg = act.getResources().getString(R.string.pollfish_not_eligible);
					final CustomAlertDialog alert = new CustomAlertDialog(act);
					alert.setText(msg);
					View.OnClickListener yesClickListener = new View.OnClickListener() {
						public void onClick(View v) {
							Sounds.buttonClick();
							alert.dismiss();
						}
					};
					alert.setYes(yesClickListener);
					alert.show();
				}
			}
		};
		
		// The attribute map is set before either init call, so the SDK receives it during
		// initialisation.
		Map<String,String> map = new HashMap<String,String>();
		map.put("FacebookID", LocalStorage.getFbId());
		PollFish.setAttributesMap(map);
		
		// Icon mode also requires `LocalStorage.getPollfish()` to be true; otherwise no SDK call
		// is made.
		if(mode==MODE_SHOW_ICON && LocalStorage.getPollfish()) {
			setMode(MODE_SHOW_ICON);
			PollFish.init(act, pollfishApi, pollfishPosition, padding, pollfishSurveyReceivedListener, pollfishSurveyNotAvailableListener, pollfishSurveyCompletedListener,
					pollfishOpenedListener, pollfishClosedListener, pollfishUserNotEligibleListener);
		} else if(mode==MODE_SHOW_MSG_BOX) {
			setMode(MODE_SHOW_MSG_BOX);
			PollFish.customInit(act, pollfishApi, pollfishPosition, padding, pollfishSurveyReceivedListener, pollfishSurveyNotAvailableListener, pollfishSurveyCompletedListener,
					pollfishOpenedListener, pollfishClosedListener, pollfishUserNotEligibleListener);
			// The panel is hidden right after `customInit`, so it appears only when the user taps
			// Yes in the dialog, which calls `PollFish.show()`.
			PollFish.hide();
		}
	}
	
	/**
	 * Builds a dialog that cannot be dismissed by cancelling. Yes opens the survey and leaves
	 * `msgboxIsOpen` true until the closed listener clears it; No clears the flag so that a later
	 * survey can prompt again.
	 */
	private static CustomAlertDialog buildPollFishMsgBox(final Activity act, String msg) {
		final CustomAlertDialog alert = new CustomAlertDialog(act);
		alert.setText(msg);
		alert.setCancelable(false);
		
		View.OnClickListener yesClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				alert.dismiss();
				PollFish.show();
			}
		};
		alert.setYes(yesClickListener);
		
		View.OnClickListener noClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				Sounds.buttonClick();
				msgboxIsOpen = false;
				alert.dismiss();
			}
		};
		alert.setNo(noClickListener);
		
		return alert;
	}

	public boolean isOpened() {
		return pollfishIsOpen;
	}

	public void setMsgBoxText(String msgReview) {
		msgBoxText = msgReview;
	}

	/**
	 * Both callbacks are empty: web results are delivered to the activity passed as the callback,
	 * not to this object.
	 */
	public void onTaskCompleted(int thread, String result) {}

	public void onTaskCompleted(int thread, Bundle vars, String result) {}

	public int getMode() {
		return mode;
	}

	private void setMode(int mode) {
		this.mode = mode;
	}
	
}

package com.parse;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.Session;

import java.util.Collection;

/**
 * Stand-in for Parse's Facebook utilities (v3 API), which are not served in that form; it sits
 * beside the real Parse jar and hands out the Facebook stand-in's session. A login succeeds only
 * as the user handed to Session.setTestUser; otherwise it calls back with a null user and a
 * ParseException, as a cancelled login.
 */
public final class ParseFacebookUtils {

	private ParseFacebookUtils() {
	}

	public static Session getSession() {
		return Session.getActiveSession();
	}

	/**
	 * Answers the callback on the main looper: a new ParseUser with the Facebook session open, or
	 * null and a ParseException when the login is cancelled.
	 */
	public static void logIn(Collection<String> permissions, Activity activity, final LogInCallback callback) {
		// Permissions are ignored, and each success gives a fresh ParseUser, unlike Parse.
		final Session session = Session.openActiveSession(activity, true, null);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (session != null) {
					callback.done(new ParseUser(), null);
				} else {
					callback.done(null, new ParseException(ParseException.OTHER_CAUSE, "Facebook login was cancelled."));
				}
			}
		});
	}

	/**
	 * The stand-in's login answers at once, so there is never a pending login to finish.
	 */
	public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
	}
}

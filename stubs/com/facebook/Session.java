package com.facebook;

import android.app.Activity;
import android.content.Context;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Stand-in for the Facebook SDK 3, whose every job talks to Facebook's servers: a login session.
 * Facebook signs in only as the user a test or run hands over with setTestUser; without one,
 * every login is cancelled. An open session answers the Graph requests "me", "me/friends" (no
 * friends use the app) and "me/invitable_friends" from what was handed over.
 */
public class Session {

	private static Session activeSession;

	private static GraphUser testUser;
	private static String testAccessToken;
	private static List<GraphObject> testInvitableFriends;

	private String state = "CREATED";
	private String accessToken;
	private GraphUser user;
	private List<GraphObject> invitableFriends;

	/**
	 * Test entry point: the Facebook account this device is signed in to. The user is signed in at
	 * once with an open active session carrying accessToken, and later logins sign in as this user
	 * again. invitableFriends (each a Graph object with id, name, picture ...) answer
	 * "me/invitable_friends". A null user signs out: the active session is closed and every later
	 * login is cancelled.
	 */
	public static void setTestUser(GraphUser user, String accessToken, List<GraphObject> invitableFriends) {
		testUser = user;
		testAccessToken = accessToken;
		testInvitableFriends = invitableFriends;
		if (activeSession != null) {
			activeSession.closeAndClearTokenInformation();
		}
		activeSession = null;
		if (user != null) {
			openActiveSession(null, false, null);
		}
	}

	/**
	 * The context is ignored; the SDK's constructor loads a cached token.
	 */
	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Opens a session for the handed-over user and makes it the active one; without a handed-over
	 * user the login is cancelled and null is returned. The callback is never called.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		// allowLoginUI is ignored: the SDK, given false and no cached token, returns null; here a
		// handed-over user always opens.
		if (testUser == null) {
			return null;
		}
		Session session = new Session(activity);
		session.state = "OPENED";
		session.accessToken = testAccessToken;
		session.user = testUser;
		session.invitableFriends = testInvitableFriends;
		activeSession = session;
		return session;
	}

	public boolean isOpened() {
		return state.equals("OPENED");
	}

	public boolean isClosed() {
		return state.equals("CLOSED");
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		state = "CLOSED";
		accessToken = null;
		user = null;
		invitableFriends = null;
	}

	/**
	 * The Graph object that answers graphPath, or null when the session is not open or the path is
	 * not one the stand-in answers.
	 */
	GraphObject answer(String graphPath) {
		if (!isOpened()) {
			return null;
		}
		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		try {
			if (path.equals("me")) {
				return user;
			} else if (path.equals("me/friends")) {
				return new GraphObject(new JSONObject().put("data", new JSONArray()));
			} else if (path.equals("me/invitable_friends")) {
				JSONArray data = new JSONArray();
				if (invitableFriends != null) {
					for (GraphObject friend : invitableFriends) {
						data.put(friend.getInnerJSONObject());
					}
				}
				return new GraphObject(new JSONObject().put("data", data));
			}
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
		return null;
	}

	@Override
	public String toString() {
		return "{Session state:" + state + "}";
	}

	/**
	 * Session state callback; the stand-in never calls it.
	 */
	public interface StatusCallback {
	}
}

/*
 * Builds requests from a session, a Graph path and a callback. The two typed factories wrap the
 * callback to cast the answer to a user or to turn its data array into a list.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3, whose every job talks to Facebook's servers: a Graph API request.
 * It is answered by the Session stand-in from the handed-over test user; nothing goes on the
 * network. executeAndWait calls back on the calling thread, executeAsync on the main looper.
 */
public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Callback callback;
	private Bundle parameters = new Bundle();

	private Request(Session session, String graphPath, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted((GraphUser) response.getGraphObject(), response);
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", new Callback() {
			@Override
			public void onCompleted(Response response) {
				List<GraphUser> users = null;
				GraphObject go = response.getGraphObject();
				if (go != null) {
					users = new ArrayList<GraphUser>();
					try {
						JSONArray data = go.getInnerJSONObject().getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							users.add(new GraphUser(data.getJSONObject(i)));
						}
					} catch (JSONException e) {
						throw new FacebookException(e.getMessage());
					}
				}
				callback.onCompleted(users, response);
			}
		});
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, callback);
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/**
	 * The parameters bundle is never read when the request runs, so its fields change nothing
	 * here. The real SDK sends them with the Graph call.
	 */
	public Response executeAndWait() {
		Response response = new Response(session == null ? null : session.answer(graphPath));
		callback.onCompleted(response);
		return response;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				executeAndWait();
			}
		});
	}
}

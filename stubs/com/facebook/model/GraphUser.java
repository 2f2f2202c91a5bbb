package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3: a Graph API user (id, name, email, gender ... as JSON keys).
 */
public class GraphUser extends GraphObject {

	/**
	 * An interface in the SDK.
	 */
	public GraphUser(JSONObject json) {
		super(json);
	}
}

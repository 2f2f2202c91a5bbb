package com.facebook.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK 3, whose every job talks to Facebook's servers: a Graph API object,
 * backed by a JSONObject.
 */
public class GraphObject {

	private final JSONObject json;

	/**
	 * In the SDK an interface, made via GraphObject.Factory.
	 */
	public GraphObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}

	/**
	 * The top-level properties; nested objects and arrays stay JSONObject / JSONArray.
	 */
	public Map<String, Object> asMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, json.opt(key));
		}
		return map;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + json.toString();
	}
}

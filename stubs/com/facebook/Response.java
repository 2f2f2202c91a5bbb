package com.facebook;

import com.facebook.model.GraphObject;

/**
 * Stand-in for the Facebook SDK 3: the answer to a Request. A failed request (no open session, or
 * a path the stand-in does not answer) has no graph object.
 */
public class Response {

	private final GraphObject graphObject;

	Response(GraphObject graphObject) {
		this.graphObject = graphObject;
	}

	/**
	 * Lacks the SDK's getError.
	 */
	public GraphObject getGraphObject() {
		return graphObject;
	}
}

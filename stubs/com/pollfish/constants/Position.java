package com.pollfish.constants;

/**
 * Stand-in for the Pollfish SDK, which is not served: where the survey indicator sits.
 */
public enum Position {
	/**
	 * Only MIDDLE_RIGHT; the SDK has more.
	 */
	MIDDLE_RIGHT
}

package com.facebook;

/**
 * Stand-in for the Facebook SDK 3, whose every job talks to Facebook's servers: the SDK's error.
 */
public class FacebookException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}

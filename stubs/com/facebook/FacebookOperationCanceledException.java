package com.facebook;

/**
 * Stand-in for the Facebook SDK 3: the error a cancelled login or dialog reports.
 */
public class FacebookOperationCanceledException extends FacebookException {

	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}

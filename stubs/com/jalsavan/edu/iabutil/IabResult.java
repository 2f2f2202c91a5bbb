package com.jalsavan.edu.iabutil;

/**
 * Stand-in for the in-app billing helper (Google Play billing is not reachable here): the outcome
 * of a billing operation, a response code and a message.
 */
public class IabResult {

	private final int mResponse;
	private final String mMessage;

	/**
	 * Lacks getResponse and getMessage.
	 */
	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}

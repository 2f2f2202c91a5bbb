package com.jalsavan.edu;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.jalsavan.edu.util.ApiCrypter;

/**
 * Fetches one game server URL off the UI thread, the way WebInterface.executeWeb does (encrypted
 * query, reply decrypted when it is cipher text), and hands the reply text to the listener on the
 * UI thread together with the caller's request id (and Bundle, when one was given). An empty URL
 * is the connectivity check: the reply is then "1" or "0".
 */
public class AsyncApiCall extends AsyncTask<String, Void, String> {

	private final int id;
	private final Bundle bundle;
	private final AsyncApiCallOnTaskCompleted listener;
	private final boolean showProgress;
	private final String progressText;
	private MyProgressDialog progressDialog;

	/**
	 * @param showProgress shows a progress dialog over the listener (an activity) while running
	 */
	public AsyncApiCall(int id, AsyncApiCallOnTaskCompleted listener, boolean showProgress) {
		this(id, null, listener, showProgress, "");
	}

	public AsyncApiCall(int id, AsyncApiCallOnTaskCompleted listener, boolean showProgress, String progressText) {
		this(id, null, listener, showProgress, progressText);
	}

	/**
	 * The bundle is handed back through onTaskCompleted(int, Bundle, String).
	 */
	public AsyncApiCall(int id, Bundle bundle, AsyncApiCallOnTaskCompleted listener, boolean showProgress) {
		this(id, bundle, listener, showProgress, "");
	}

	private AsyncApiCall(int id, Bundle bundle, AsyncApiCallOnTaskCompleted listener, boolean showProgress, String progressText) {
		this.id = id;
		this.bundle = bundle;
		this.listener = listener;
		this.showProgress = showProgress;
		this.progressText = progressText;
	}

	@Override
	protected void onPreExecute() {
		// The dialog needs a Context. A listener that is not one gets no dialog, even when
		// showProgress is set.
		if (showProgress && listener instanceof Context) {
			progressDialog = MyProgressDialog.show((Context) listener, "", progressText, true);
		}
	}

	@Override
	protected String doInBackground(String... urls) {
		String url = urls[0];
		// The connectivity check runs on this background thread, and nothing is fetched.
		if (url.length() == 0) {
			return WebInterface.hasInternetConnectionASync() ? "1" : "0";
		}
		String result = WebInterface.getUrl(WebApi.encryptedUrl(url));
		// The raw text is kept when it is not cipher text (e.g. plain JSON).
		try {
			result = new String(new ApiCrypter().decrypt(result), "UTF-8");
		} catch (Exception e) {
			L.debug("AsyncApiCall", "reply not encrypted");
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		// The dialog is dismissed before the listener runs, whatever the reply.
		dismissProgress();
		// Listeners never receive null. A null reply arrives as an empty string.
		if (result == null) {
			result = "";
		}
		// Which overload runs depends only on whether a bundle was given, so listeners must
		// implement both.
		if (bundle != null) {
			listener.onTaskCompleted(id, bundle, result);
		} else {
			listener.onTaskCompleted(id, result);
		}
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// the activity's window is already gone
			}
			progressDialog = null;
		}
	}
}

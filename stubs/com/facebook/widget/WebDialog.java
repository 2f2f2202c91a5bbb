package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK 3, whose every job talks to Facebook's servers: the web dialogs
 * (app request, feed). Nothing is shown; show() completes on the main looper with the outcome a
 * test handed over through setTestResult when the session is open, and as cancelled otherwise.
 */
public class WebDialog {

	private static Bundle testResult;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final Session session;
	private final OnCompleteListener listener;

	/**
	 * Test entry point: the values later dialogs complete with (e.g. "request" for an app request);
	 * null makes them complete as cancelled again.
	 */
	public static void setTestResult(Bundle values) {
		testResult = values;
	}

	private WebDialog(Session session, OnCompleteListener listener) {
		this.session = session;
		this.listener = listener;
	}

	public void show() {
		if (listener == null) {
			return;
		}
		final Bundle values = session != null && session.isOpened() ? testResult : null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (values != null) {
					listener.onComplete(new Bundle(values), null);
				} else {
					listener.onComplete(null, new FacebookOperationCanceledException("User canceled the dialog."));
				}
			}
		});
	}

	public static class RequestsDialogBuilder {

		private final Session session;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.session = session;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(session, listener);
		}
	}

	/**
	 * The SDK's feed builder takes setOnCompleteListener; this one has none, so show() returns
	 * without any callback.
	 */
	public static class FeedDialogBuilder {

		private final Session session;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			this.session = session;
		}

		public WebDialog build() {
			return new WebDialog(session, null);
		}
	}
}

package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK 3, whose every job talks to Facebook's servers: the native share
 * dialogs of the Facebook app. The app is never installed, so canPresentShareDialog is false and
 * a dialog is never presented.
 */
public class FacebookDialog {

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall {
	}

	private FacebookDialog() {
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return false;
	}

	public PendingCall present() {
		return new PendingCall();
	}

	public static class ShareDialogBuilder {

		public ShareDialogBuilder(Activity activity) {
		}

		public ShareDialogBuilder setLink(String link) {
			return this;
		}

		/**
		 * The SDK's build throws FacebookException without the app; here it builds.
		 */
		public FacebookDialog build() {
			return new FacebookDialog();
		}
	}

	public static class PhotoShareDialogBuilder {

		public PhotoShareDialogBuilder(Activity activity) {
		}

		public PhotoShareDialogBuilder addPhotos(Collection<Bitmap> photos) {
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog();
		}
	}
}

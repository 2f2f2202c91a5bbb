package com.jalsavan.edu;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's spinning progress dialog: a ProgressDialog that the user cannot cancel.
 */
public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context) {
		super(context);
	}

	/**
	 * Creates and shows the dialog; an empty title or message is not shown.
	 */
	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		// Back cannot close it, so the owner must dismiss it, as AsyncApiCall does once the reply
		// has arrived.
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
}

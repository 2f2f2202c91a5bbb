package com.jalsavan.edu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows itself on construction: a dialog telling there is no internet connection, with a retry
 * button that closes it and calls run().
 */
public abstract class NoInternetDialog {

	public NoInternetDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.no_internet_connection);
		// Back cannot close it. The only way out is retry, which always calls run().
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Sounds.buttonClick();
				dialog.dismiss();
				// The dialog is dismissed before run(), so run() may show a new dialog of this
				// kind if still offline.
				run();
			}
		});
		builder.show();
	}

	/**
	 * What the retry button does.
	 */
	public abstract void run();
}

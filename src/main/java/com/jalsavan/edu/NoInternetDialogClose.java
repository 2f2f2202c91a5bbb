package com.jalsavan.edu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows itself on construction: a dialog telling there is no internet connection and that the
 * screen closes, with a button that closes the activity.
 */
public abstract class NoInternetDialogClose {

	public NoInternetDialogClose(final Activity act) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setMessage(R.string.no_internet_connection_close);
		// Back cannot close it. The only way out is OK, which finishes the activity given to the
		// constructor.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Sounds.buttonClick();
				dialog.dismiss();
				act.finish();
			}
		});
		builder.show();
	}
}

/*
 * Reports a tapped Parse push to Parse Analytics as an app open and opens no screen.
 */
package com.jalsavan.edu;

import android.content.Context;
import android.content.Intent;

import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

public class ParseBroadcastReceiver extends ParsePushBroadcastReceiver {
	@Override
	public void onPushOpen(Context context, Intent intent) {
		ParseAnalytics.trackAppOpenedInBackground(intent);
	}
}

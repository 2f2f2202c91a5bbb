package com.jalsavan.edu;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Device data sent to the game server (OS version, device, screen, network). Each value comes
 * URL-encoded, ready to be put into a query.
 */
public class DeviceInfo {

	public static String returnAndroidVersion() {
		return encode(Build.VERSION.RELEASE);
	}

	public static String returnDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The maker is not doubled when the model already starts with it (case-sensitive). For
		// example, "LGE" and "Nexus 5" give "LGE+Nexus+5".
		if (model.startsWith(manufacturer)) {
			return encode(model);
		}
		return encode(manufacturer + " " + model);
	}

	/**
	 * Width x height in pixels, e.g. "1080x1920".
	 */
	public static String returnScreenDimensions() {
		DisplayMetrics dm = App.getContextOfApplication().getResources().getDisplayMetrics();
		// This value is not encoded, because digits and "x" need no escaping.
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	public static String returnNetworkCarrier() {
		return encode(telephony().getNetworkOperatorName());
	}

	/**
	 * MCC and MNC of the network, e.g. "310260".
	 */
	public static String returnNetworkOperator() {
		return encode(telephony().getNetworkOperator());
	}

	/**
	 * Empty when unknown or when the app may not read it.
	 */
	public static String returnPhoneNumber() {
		try {
			// Reading the line number needs a phone-state permission. Without it, the
			// SecurityException yields an empty value.
			return encode(telephony().getLine1Number());
		} catch (SecurityException e) {
			return "";
		}
	}

	private static TelephonyManager telephony() {
		return (TelephonyManager) App.getContextOfApplication().getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static String encode(String value) {
		// Null becomes an empty string, as does an unsupported charset. That cannot happen for
		// UTF-8.
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}

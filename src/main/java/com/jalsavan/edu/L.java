package com.jalsavan.edu;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Easy usable debug and toast trace
 */
public class L {
	
	/**
	 * Toast TRACE
	 */
	public static void toast(Context ctx, String msg) {
	    if (BuildConfig.DEBUG) { 
	        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	    }
	}

	/**
	 * LOG TRACE
	 */
	public static void debug(String tag, String msg) {
	    // All logging and toasts are off unless BuildConfig.DEBUG is true; with DEBUG false as set
	    // here, nothing is shown or logged.
	    if (BuildConfig.DEBUG) { 
	        Log.d(tag, msg);
	    }
	}
	
	/**
	 * LOG TRACE
	 */
	public static void debug(String msg) {
	    if (BuildConfig.DEBUG) { 
	        // The tag is always "jalsavan." because getMethod returns an empty string.
	        Log.d("jalsavan."+getMethod(), msg);
	    }
	}

	/**
	 * Method name suffix for the log tag; always empty.
	 */
	private static String getMethod() {
		return "";
	}

}

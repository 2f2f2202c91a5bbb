package com.jalsavan.edu;

import com.parse.ParseInstallation;

import java.util.Arrays;

/**
 * Subscription of this installation to Parse push channels.
 */

public class Parse {
	/**
	 * Channel names are "push_" plus the username, e.g. "push_anna_b" for username "anna.b".
	 */
	static private String PREFIX="push_";
	
	/**
	 * call this method after login
	 * to allow users to receive push messages 
	 */
	public static void subscribeToPush() {
		// Dots become underscores in the channel name; getUsername must be set first, which is why
		// this runs after login.
		String channel = LocalStorage.getUsername().replace(".", "_");
		
		ParseInstallation pi = ParseInstallation.getCurrentInstallation();
		// Replaces any earlier channel list, so the device subscribes to only the current user.
		pi.put("channels", Arrays.asList(PREFIX+channel));
		
		L.debug("JalsaVan", "subscribe to channel "+PREFIX+channel);
		pi.saveInBackground();
	}

	/**
	 * call this method on logout
	 * to prevent users from receiving push messages 
	 */
	public static void unsubscribeToPush() {
		
		ParseInstallation pi = ParseInstallation.getCurrentInstallation();
		// Removing the key drops every channel, not just the user channel.
		pi.remove("channels"); 
		
		L.debug("JalsaVan", "unsubscribe from all channels");
		pi.saveInBackground();
	}
	
}

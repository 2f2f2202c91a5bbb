package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK, which is not served: an ad size.
 */
public final class AdSize {

	/**
	 * No 320x50 dimensions here, unlike the SDK.
	 */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}

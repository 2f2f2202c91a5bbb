package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK, which is not served: the ad listener. No ad is ever
 * served, so only onAdFailedToLoad is called.
 */
public abstract class AdListener {

	/**
	 * The SDK also has onAdOpened and onAdClosed.
	 */
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}

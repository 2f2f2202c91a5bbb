/*
 * Manages one shared interstitial ad, shown either through AdMob or by starting the app's own IAB
 * activity, depending on the mode chosen from the ad id. Callers obtain it from getInstance, call
 * loadInterstitial early and displayInterstitial later. displayInterstitial and the AdMob load
 * callback skip showing while a game runs or within 20 seconds of the last ad, timed by a static
 * timestamp.
 */
package com.jalsavan.edu;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdsInterstitial extends Ads {

	private static AdsInterstitial mInstance = null;
	/**
	 * Static, so the gap between ads still holds when getInstance replaces the instance.
	 */
	private static long lastTimeDisplayedAd = 0;
	// 20 seconds min between 2 interstitial
	private int KILL_ADD_MILLISECONDS = 20 * 1000;

	private boolean showAd = true;
	private String currentClass = "";
	private static boolean isOpened = false;

	public static int VIEW_SS8 = 8;
	public static int VIEW_SS3 = 3;
	public static int VIEW_SS11 = 11;
	private int view;
	private InterstitialAd iAd = null;

	public static AdsInterstitial getInstance(Context ctx, String adid) {

		// A new instance is made when none exists or when a different non-null id is requested;
		// otherwise the existing one is kept and given the new context.
		if (mInstance == null || (mInstance != null && adid != null
				&& mInstance.adid != null && !adid.equals(mInstance.adid))) {
			if (mInstance != null) {
				mInstance.destroy();
			}
			mInstance = new AdsInterstitial(ctx, adid);
		} else {
			mInstance.ctx = ctx;
		}

		return mInstance;
	}

	public AdsInterstitial(Context ctx, String adid) {
		super(ctx, adid);
		isOpened = false;
		showAd = true;
	}

	private boolean checkTimePassedAllowAd() {
		long currentTime = System.currentTimeMillis();
		boolean allowAd = true;

		// The gap is enforced only once an ad has been shown. Example: an ad 15 s ago gives 15000
		// <= 20000, so the new ad is blocked; an ad 25 s ago lets it through.
		if (adMode > MODE_NOAD && lastTimeDisplayedAd > 0 && !isOpened) {
			L.toast(this.ctx.getApplicationContext(),
					"seconds since last ad:"
							+ (currentTime - lastTimeDisplayedAd) / 1000
							+ " allowed: " + KILL_ADD_MILLISECONDS / 1000);
			if (currentTime - lastTimeDisplayedAd <= KILL_ADD_MILLISECONDS) {
				allowAd = false;
				L.toast(this.ctx.getApplicationContext(),
						"killed Ad because it was too soon");
			}
		}

		return allowAd;
	}

	public void loadInterstitial(final boolean onAdLoaded) {
		L.debug("admode: " + adMode);

		if (adMode == MODE_NOAD) {
			return;
		}

		if (adMode == MODE_ADMOB) {
			loadAdMobInterstitial(onAdLoaded);
		} else if (adMode == MODE_MOPUB) {

		} else if (adMode == MODE_INTERNAL) {
			// Internal ads start the IAB activity at once when asked to show on load, without the
			// game or time checks.
			if (onAdLoaded) {
				Tools.startIABActivityAsAd((Activity) this.ctx);
				lastTimeDisplayedAd = System.currentTimeMillis();
			}
		}
	}

	public void displayInterstitial() {
		if (LocalStorage.isGameRunning()) {
			return;
		}

		if (!checkTimePassedAllowAd()) {
			return;
		}

		if (adMode == MODE_ADMOB) {
			// AdMob shows only an ad that loadInterstitial has already loaded; otherwise nothing
			// happens and the timestamp stays unchanged.
			if (iAd != null && iAd.isLoaded()) {
				iAd.show();
				lastTimeDisplayedAd = System.currentTimeMillis();
			}

		} else if (adMode == MODE_MOPUB) {

		} else if (adMode == MODE_INTERNAL) {

			Tools.startIABActivityAsAd((Activity) this.ctx);
			lastTimeDisplayedAd = System.currentTimeMillis();
		}
	}

	public void destroy() {
		showAd = false;
		if (this.iAd != null) {
			this.iAd = null;
		}
	}

	private void loadAdMobInterstitial(final boolean onAdLoaded) {
		iAd = new InterstitialAd(this.ctx);
		iAd.setAdUnitId(adid);

		AdListener adListener = new AdListener() {
			@Override
			public void onAdLoaded() {
				L.debug("onAdLoaded");
				L.toast(AdsInterstitial.this.ctx, "Ad loaded successfully");
				// iAd is null after destroy, which stops a late load callback from showing the ad.
				if (onAdLoaded && iAd != null) {
					if (!LocalStorage.isGameRunning()) {
						if (checkTimePassedAllowAd()) {
							iAd.show();
							lastTimeDisplayedAd = System.currentTimeMillis();
						}
					}
				}
			}

			public void onAdFailedToLoad(int errorCode) {
				String message = String
						.format("Failed to load add : " + errorCode);
				L.toast(AdsInterstitial.this.ctx, message);
			}
		};
		iAd.setAdListener(adListener);

		// Gender defaults to male unless local storage holds exactly "female".
		int gender = AdRequest.GENDER_MALE;
		if (LocalStorage.getGender().equals("female")) {
			gender = AdRequest.GENDER_FEMALE;
		}

		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.setGender(gender).build();

		iAd.loadAd(adRequest);
	}
}

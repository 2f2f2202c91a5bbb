/*
 * Chooses an ad network mode from an ad unit id string, and copies a tournament's banner and poll
 * settings into local storage.
 */
package com.jalsavan.edu;

import android.content.Context;

import org.json.JSONObject;

public class Ads {

	// Keyword for internal jalsavan ad: ss12 (IAB AD-Network)

	protected String INTERNAL_ADID = "ss12";
	protected String ADMOB_ADID = "ca-app";
	protected int MODE_NOAD = 0;
	protected int MODE_ADMOB = 1;
	protected int MODE_MOPUB = 2;
	protected int MODE_INTERNAL = 99;

	protected String adid = "";
	protected int adMode;
	protected Context ctx = null;

	public Ads(Context ctx, String adid) {
		this.ctx = ctx;
		this.adid = adid;

		// Checks run in order: null or "0" gives no ads, the internal keyword gives internal ads,
		// the "ca-app" prefix gives AdMob, and any other non-empty id gives MoPub. An empty id
		// leaves adMode at its default 0, the same as MODE_NOAD.
		if (adid == null || adid.equals("0")) {
			adMode = MODE_NOAD;
		} else if (adid.equals(INTERNAL_ADID)) {
			adMode = MODE_INTERNAL;
		} else if (adid.startsWith(ADMOB_ADID)) {
			adMode = MODE_ADMOB;
		} else if (!adid.isEmpty()) {
			adMode = MODE_MOPUB;
		}

		L.debug("chosen adMode:" + adMode + " adid:" + adid);
	}

	public static void setStorageParameter(JSONObject tournament) {
		LocalStorage.setBannerSS3(tournament.optString("adidSs3", "0"));
		LocalStorage.setBannerSS6(tournament.optString("adidSs6", "0"));
		LocalStorage.setPollfish(tournament.optInt("showPollfish", 0));
	}

}

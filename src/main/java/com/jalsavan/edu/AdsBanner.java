/*
 * Shows an AdMob banner inside the activity's rlBanner container and gives a content layout a
 * bottom margin equal to the banner's height, so the ad does not cover it. Other ad modes display
 * nothing here. destroy releases the AdView once the owner is done with it.
 */
package com.jalsavan.edu;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdsBanner extends Ads {

	RelativeLayout rlBanner = null;
	private AdView adView = null;
	/**
	 * Id of the layout that receives the bottom margin; it is looked up in the same activity as
	 * rlBanner.
	 */
	int layoutId = 0;

	public AdsBanner(Activity ctx, String adid, int layoutId) {
		super(ctx, adid);

		rlBanner = (RelativeLayout) ((Activity) this.ctx)
				.findViewById(R.id.rlBanner);
		this.layoutId = layoutId;
	}

	public void display() {
		L.debug("admode: " + adMode);
		if (adMode == MODE_NOAD) {
			return;
		}

		if (adMode == MODE_ADMOB) {
			loadAdMobBanner();
		}
	}

	private void fixBannerLayout(final RelativeLayout banner) {
		ViewTreeObserver vto = banner.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The view tree has been rendered completely, get the height of
				// the view
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				// The margin equals the banner's measured height; for example, a 50 px banner
				// gives the content a 50 px bottom margin.
				layoutParams.setMargins(0, 0, 0, banner.getHeight());
				RelativeLayout ll = (RelativeLayout) ((Activity) ctx)
						.findViewById(layoutId);
				ll.setLayoutParams(layoutParams);
			}
		});
	}

	private void loadAdMobBanner() {

		// With no container in the layout or no context, no banner is attempted.
		if (rlBanner == null || ctx == null) {
			return;
		}

		adView = new AdView(this.ctx);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(adid);
		rlBanner.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();

		// The container is shown on a successful load and removed from the layout on failure.
		final AdListener adListener = new AdListener() {
			@Override
			public void onAdLoaded() {
				rlBanner.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorcode) {
				rlBanner.setVisibility(View.GONE);
			}

		};
		adView.setAdListener(adListener);
		adView.loadAd(adRequest);
		fixBannerLayout(rlBanner);
	}

	public void destroy() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}
}

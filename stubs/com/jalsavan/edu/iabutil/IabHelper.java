package com.jalsavan.edu.iabutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Stand-in for the in-app billing helper (Google Play billing is not reachable here). Setup
 * succeeds; an inventory query lists the asked SKUs at one price and owns none; every purchase
 * answers unpaid (user cancelled) unless a test called setTestPurchaseResult. Listeners are called
 * on the main looper, and not at all once the helper is disposed.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static String testPrice = "$0.99";
	private static String testPriceMicros = "990000";
	private static boolean testPurchasePaid = false;
	private static String testPurchaseSignature = null;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDisposed = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Test entry point: the price text and price in micros every SKU is listed at.
	 */
	public static void setTestPrice(String price, String priceMicros) {
		testPrice = price;
		testPriceMicros = priceMicros;
	}

	/**
	 * Test entry point: with paid true, the next purchase flow (only that one) answers paid, with a
	 * Purchase of the asked SKU carrying signature; with paid false it answers unpaid again.
	 */
	public static void setTestPurchaseResult(boolean paid, String signature) {
		testPurchasePaid = paid;
		testPurchaseSignature = signature;
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		if (querySkuDetails) {
			for (String sku : moreSkus) {
				inventory.addSkuDetails(sku, new SkuDetails(testPrice, testPriceMicros));
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		final IabResult result;
		final Purchase purchase;
		if (testPurchasePaid) {
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			purchase = new Purchase(sku, extraData, testPurchaseSignature);
			testPurchasePaid = false;
			testPurchaseSignature = null;
		} else {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			purchase = null;
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(result, purchase);
			}
		});
	}

	/**
	 * Purchases are answered without an activity result, so none is ever handled here.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}

	/**
	 * No in-flight tracking: the helper throws when a second async call starts before the first
	 * ends; this stub never does.
	 */
	public void flagEndAsync() {
	}

	/**
	 * The helper's dispose makes later calls throw IllegalStateException; here they are accepted
	 * and their listeners skipped.
	 */
	public void dispose() {
		mDisposed = true;
	}

	public static String generatePayload(String sku) {
		return sku;
	}

	public static boolean verifyDeveloperPayload(Purchase purchase) {
		return purchase.getSku().equals(purchase.getDeveloperPayload());
	}

	private void post(final Runnable r) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mDisposed) {
					r.run();
				}
			}
		});
	}
}

/*
 * Sells in-app products on one screen. It first fetches the product list from the web API and then
 * sets up the billing helper with those SKUs. It queries the store inventory, fills up to three
 * product slots with a button image and a price, and starts a purchase or reports a denied one
 * when the image is tapped. Control runs onCreate → AsyncApiCall → onTaskCompleted → IAB → setup →
 * inventory listener → purchase listener → register request → onTaskCompleted → consumeAsync. The
 * shared state is productsMap (SKU to server product), mPurchase (the purchase waiting for its
 * server reply), ASyncInProgress (one registration at a time) and aSyncKilled (drop callbacks
 * while stopped or destroyed).
 */
package com.jalsavan.edu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.jalsavan.edu.iabutil.IabHelper;
import com.jalsavan.edu.iabutil.IabResult;
import com.jalsavan.edu.iabutil.Inventory;
import com.jalsavan.edu.iabutil.Purchase;
import com.jalsavan.edu.util.Storage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SS12InAppActivity extends ActivityJalsaVan implements
		AsyncApiCallOnTaskCompleted {

	/**
	 * Request codes passed to AsyncApiCall; each comes back as the thread argument of
	 * onTaskCompleted, which uses it to pick the response handling.
	 */
	private final int ASyncGetInAppProducts = 0;
	private final int ASyncRegisterInAppPurchase = 1;
	private final int ASyncDeniedInAppPurchase = 2;
	private IabHelper mHelper;

	/**
	 * Keyed by the product's idGoogle value; filled in the billing setup callback and read by the
	 * inventory listener for each returned SKU.
	 */
	private Map<String, JSONObject> productsMap = new HashMap<String, JSONObject>();
	/**
	 * Set true just before a register request starts and cleared at the end of every
	 * onTaskCompleted, so overlapping inventory and purchase callbacks start at most one
	 * registration.
	 */
	private boolean ASyncInProgress = false;
	/**
	 * Holds a purchase from the moment its register request is sent until the server replies; the
	 * reply handler consumes it and sets it back to null.
	 */
	private Purchase mPurchase;
	private Target target;
	/**
	 * Picasso keeps only weak references to Target objects, so this list keeps each download
	 * target alive until its bitmap arrives.
	 */
	private ArrayList<Target> targetList = new ArrayList<Target>(3);
	/**
	 * Filled from the product-list response; any price whose priceMicros contains it is reported
	 * as denied instead of being bought.
	 */
	private String priceAtWhich2Disable = "";
	private String returnTo = "";

	private boolean isAd = false;

	/**
	 * True between onStop/onDestroy and the next onStart; async callbacks check it so they do not
	 * touch a screen that is no longer shown.
	 */
	private boolean aSyncKilled = false;

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aSyncKilled = false;
		setContentView(R.layout.ss12_iab);
		doAfterSetContentView();

		Bundle extras = getIntent().getExtras();

		ASyncInProgress = false;
		productsMap = new HashMap<String, JSONObject>();
		View topLayout = findViewById(R.id.topLayout);

		// This extra switches the screen to ad mode: the back button goes on the other side of the
		// top bar, and going back closes the ad.
		if (extras != null && extras.containsKey("")) {
			Tools.fixTopLayout(topLayout, null, defaultBackButton,
					getClass().getSimpleName() + "");
			isAd = true;
		} else {
			Tools.fixTopLayout(topLayout, defaultBackButton, null, getClass()
					.getSimpleName());
			isAd = false;
		}

		// returnTo is kept non-null because the back handler calls equals on it.
		if (extras != null && extras.containsKey("returnTo")) {
			returnTo = extras.getString("returnTo");
			if (returnTo == null)
				returnTo = "";
		}

		Tools.setupGoogleAnalytics(this);

		int defaultPicSize = Avatar.MEDIUM_MEASUREMENTS;

		// user 1
		View avatarLayout1 = findViewById(R.id.avatarLayout1);
		Avatar avtr1 = new Avatar(this, avatarLayout1, defaultPicSize);
		avtr1.setAvatar(150);
		avtr1.setBadge(4);
		avtr1.setProfilePic(null, null);

		// user2
		View avatarLayout2 = findViewById(R.id.avatarLayout2);
		Avatar avtr2 = new Avatar(this, avatarLayout2, defaultPicSize);
		avtr2.setAvatar(150);
		avtr2.setBadge(3);
		avtr2.setProfilePic(null, null);

		// user3
		View avatarLayout3 = findViewById(R.id.avatarLayout3);
		Avatar avtr3 = new Avatar(this, avatarLayout3, defaultPicSize);
		avtr3.setAvatar(150);
		avtr3.setBadge(2);
		avtr3.setProfilePic(null, null);

		// user4
		View avatarLayout4 = findViewById(R.id.avatarLayout4);
		Avatar avtr4 = new Avatar(this, avatarLayout4, defaultPicSize);
		avtr4.setAvatar(150);
		avtr4.setBadge(1);
		avtr4.setProfilePic(null, null);

		// Starts the chain: the response comes back in onTaskCompleted under
		// ASyncGetInAppProducts, which parses the texts and calls IAB with the product list.
		new AsyncApiCall(ASyncGetInAppProducts, this, true)
				.execute(WebApi.getInAppProducts());

	}

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.debug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...

			super.onActivityResult(requestCode, resultCode, data);
		} else {
			L.debug("onActivityResult handled by IABUtil.");
		}
	}

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	protected void onDestroy() {
		// Set before dispose so that inventory and API callbacks still pending stop early.
		aSyncKilled = true;

		if (mHelper != null)
			mHelper.dispose();
		// Dropping the targets releases the activity references held by their anonymous classes.
		if (targetList != null) {
			targetList.clear();
			targetList = null;
		}
		Tools.unbindDrawables(findViewById(R.id.ss12_root));
		System.gc();

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		aSyncKilled = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
		aSyncKilled = true;
	}

	/**
	 * In ad mode, back closes the ad. Otherwise returnTo picks where to go, and the last branch
	 * falls back to settings.
	 */
	final View.OnClickListener defaultBackButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Sounds.buttonClick();
			if (isAd) {
				Tools.goBackCloseAd(SS12InAppActivity.this);
			} else {
				if (returnTo.equals(""))
					Tools.goBackNewGameActivity(SS12InAppActivity.this);
				else if (returnTo.equals(""))
					Tools.goBackStatisticsActivity(SS12InAppActivity.this);

				else
					Tools.goBackSettings(SS12InAppActivity.this);
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before Eclair the system does not call onBackPressed, so the back key is routed to it by
		// hand, only on the first press (repeat count 0).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
				this.onBackPressed();

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// System back behaves exactly like the on-screen back button.
		defaultBackButton.onClick(null);
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			L.debug("Query inventory finished.");
			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null || aSyncKilled)
				return;
			
			// Is it a failure?
			if (result.isFailure()) {
				L.debug("Failed to query inventory: " + result);
				return;
			}
			

			Set<String> skuKeys = inventory.getSkuKeys();

			if (skuKeys == null || skuKeys.size() == 0)
				return;

			RelativeLayout iab1RL = (RelativeLayout) findViewById(R.id.iab1);
			RelativeLayout iab2RL = (RelativeLayout) findViewById(R.id.iab2);
			RelativeLayout iab3RL = (RelativeLayout) findViewById(R.id.iab3);

			
			RelativeLayout iab = null;

			List<String> exceptList = new ArrayList<String>();

			// Clears the helper's busy flag so that a later launchPurchaseFlow from a tap is not
			// refused as an overlapping operation.
			mHelper.flagEndAsync();

			for (final String sku : skuKeys) {

				final JSONObject product = productsMap.get(sku);

				try {
					final int no = product.getInt("");

					String imgLink = product.getString("linkButtonImg");
					// Strips JSON-style escapes from the link, so a value like a\/b.png becomes
					// a/b.png.
					imgLink = imgLink.replace("\\", "");

					// The product's slot number, 1 to 3, chooses which of the three layouts shows
					// this SKU.
					if (no == 1)
						iab = iab1RL;
					if (no == 2)
						iab = iab2RL;
					if (no == 3)
						iab = iab3RL;

					final ImageView iv = (ImageView) iab.findViewById(R.id.iabPic);
					TextView tv = (TextView) iab.findViewById(R.id.iabText2);

					final String filename = Storage
							.getFileNameFromPath(imgLink);
					// Each product image name is collected so that deleteFilesExcept at the end
					// keeps the current images and removes every other stored file.
					exceptList.add(filename);
					L.debug("filename:" + filename);
					if (filename.length() > 0) {
						// try to load local picture
						File file = Storage.retrieveFileFromInternalStorage(
								getApplicationContext(), filename);

						// A cached copy is shown directly; otherwise a target downloads the image,
						// shows it and saves it under the same name for next time.
						if (file != null) {
							L.debug("load from storage:" + filename);
							Picasso.with(SS12InAppActivity.this).load(file)
									.into(iv);
						} else {
							// start the async setting of the pic

							L.debug("save to storage via picasso target:" + filename);
							target = new Target() {
								@Override
								public void onBitmapLoaded(
										final Bitmap bitmap, Picasso.LoadedFrom from) {
									L.debug("onBitmapLoaded:" + no);
									// Set it in the ImageView
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											iv.setImageBitmap(bitmap);
											iv.invalidate();
										}
									});

									Storage.saveImageToInternalStorage(
											getApplicationContext(), bitmap,
											filename);

								}

								@Override
								public void onPrepareLoad(
										Drawable placeHolderDrawable) {
								}

								@Override
								public void onBitmapFailed(
										Drawable errorDrawable) {
								}
							};

							targetList.add(target);

							Picasso.with(SS12InAppActivity.this).load(imgLink)
									.into(target);
						}
					}

					// The formatted price is what the user sees; priceMicros is kept for the
					// disable check in the click handler.
					String price = inventory.getSkuDetails(sku).getPrice();
					tv.setText(price);
					final String priceMicros = inventory.getSkuDetails(sku)
							.getPriceMicros();

					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// purchases are denied when priceMicros contains
							// priceAtWhich2Disable

							if (priceMicros
									.indexOf(priceAtWhich2Disable) == -1
									&& mHelper != null) {
								mHelper.flagEndAsync();
								mHelper
										.launchPurchaseFlow(
												SS12InAppActivity.this,
												sku,
												RC_REQUEST,
												mPurchaseFinishedListener,
												IabHelper
														.generatePayload(sku));
							
								
							}
							else {
								// The country is "network/SIM" ISO codes. Because the slash makes
								// the string non-empty, "unknown" is used only when no
								// TelephonyManager is available.
								String countryISOCode = "";
								
								TelephonyManager teleMgr = (TelephonyManager) SS12InAppActivity.this
										.getSystemService(Context.TELEPHONY_SERVICE);
								if (teleMgr != null) {
									countryISOCode = teleMgr.getNetworkCountryIso()+"/"+teleMgr.getSimCountryIso();
								}
								if (countryISOCode.length()<=0) countryISOCode = "unknown";
								new AsyncApiCall(
										ASyncDeniedInAppPurchase,
										SS12InAppActivity.this, true).execute(
												WebApi.deniedInAppPurchase(sku,countryISOCode));
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Purchases the store already holds are registered with the server just like new
				// ones, so they are not lost if an earlier register or consume did not finish.
				Purchase purchase = inventory.getPurchase(sku);

				if (inventory.hasPurchase(sku)) {
					L.toast(getApplicationContext(), "" + sku);
				}

				// ASyncInProgress lets only the first verified purchase in one inventory pass
				// start a registration; the others wait for a later query.
				if (purchase != null
						&& IabHelper.verifyDeveloperPayload(purchase)
						&& !ASyncInProgress) {
					mPurchase = purchase;
					ASyncInProgress = true;
					new AsyncApiCall(
							ASyncRegisterInAppPurchase,
							SS12InAppActivity.this, true).execute(
							WebApi.registerInAppPurchase(mPurchase
									.getOriginalJson(), mPurchase
									.getSignature()));
				} else if (purchase != null) {
					L.debug("cant consume " + sku);
				}
			}
			Storage.deleteFilesExcept(getApplicationContext(), exceptList);
			L.debug("Query inventory was successful.");
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			L.debug("Purchase finished: " + result + ", purchase: " + purchase);

			if (mHelper == null)
				return;

			// The payload is verified before registering. The ASyncInProgress check stops a second
			// register request while one is already running.
			if (purchase != null && IabHelper.verifyDeveloperPayload(purchase)
					&& !ASyncInProgress) {
				L.debug("Register with the server " + purchase.getSku());
				mPurchase = purchase;
				ASyncInProgress = true;
				new AsyncApiCall(ASyncRegisterInAppPurchase,
						SS12InAppActivity.this, true).execute(WebApi
						.registerInAppPurchase(
								mPurchase.getOriginalJson(), mPurchase
										.getSignature()));
			} else if (purchase != null) {
				L.debug("cant register " + purchase.getSku());
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			L.debug("Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			if (mHelper == null)
				return;

			if (result.isSuccess()) {

				L.debug("Consumption successful. Provisioning.");
				L.debug("data:" + purchase.getOriginalJson());
				L.debug("signature:" + purchase.getSignature());

			} else {
				L.debug("Error while consuming: " + result);
			}

			L.debug("End consumption flow.");
		}
	};

	/**
	 * Builds the billing helper from a key and starts setup. When setup succeeds it records every
	 * product by idGoogle and queries the inventory, with SKU details, for exactly those SKUs.
	 * Products whose JSON cannot be read are skipped.
	 */
	private void IAB(final JSONArray products) {
		String base64EncodedPublicKey = Tools.stringTransform("",136);
		
		
		L.debug("Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				L.debug("Setup finished.");
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					L.debug("Setup NOT successful. Emulator?!?!");
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of
				// stuff we
				// own.
				L.debug("Setup successful. Querying inventory.");

				List<String> additionalSkuList = new ArrayList<String>();

				for (int i = 0; i < products.length(); i++) {
					try {
						final JSONObject product = products.getJSONObject(i);
						String idGoogle = product.getString("idGoogle");

						additionalSkuList.add(idGoogle);

						productsMap.put(idGoogle, product);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				mHelper.queryInventoryAsync(true, additionalSkuList,
						mGotInventoryListener);

			}
		});

	}

	public void onTaskCompleted(int thread, String result) {
		// validateJSON returns null for a response it rejects; that skips all handling, but
		// ASyncInProgress is still cleared below.
		JSONObject jsonResult = WebInterface.validateJSON(
				getApplicationContext(), result);

		L.debug("jsonResult:" + jsonResult);

		if (jsonResult != null && !aSyncKilled) {
			if (thread == ASyncGetInAppProducts) {
				String longDescription = jsonResult.optString(
						"longDescription", "");
				String noProGamesLeft = jsonResult.optString("noProGamesLeft",
						"");
				String additionalInfo = jsonResult
						.optString("additionalInfo", "");
				// optString with no default gives an empty string when the key is missing.
				priceAtWhich2Disable = jsonResult
						.optString("priceAtWhich2Disable");
				TextView longDescriptionTV = (TextView) findViewById(R.id.longDescription);
				TextView noProGamesLeftTV = (TextView) findViewById(R.id.noProGamesLeft);
				TextView additionalInfoTV = (TextView) findViewById(R.id.additionalInfo);

				longDescription = longDescription.replace("\\bullet",
												"").replace("", "\n");
				
				longDescriptionTV.setText(longDescription);
				
				noProGamesLeftTV.setText(noProGamesLeft);
				additionalInfoTV.setText(additionalInfo);

				// Billing is set up only if the response carries a productList array.
				JSONArray products = jsonResult.optJSONArray("productList");
				if (products != null)
					IAB(products);
			} else if (thread == ASyncRegisterInAppPurchase) {

				// mPurchase is null if no registration is pending, and then the server reply only
				// clears the busy flag.
				if (mPurchase != null) {

					L.debug("Consuming it. " + mPurchase.getSku());

					// Consuming lets the same product be bought again; mPurchase is cleared at
					// once so a repeated reply cannot consume it twice.
					mHelper.consumeAsync(mPurchase, mConsumeFinishedListener);
					mPurchase = null;

					// After registration the user is stored as pro, the remaining pro-game count
					// comes from the reply (default "0"), and the logo changes to the pro version.
					LocalStorage.setIsProUser(1);

					String noProGamesLeft = jsonResult.optString(
							"noProGamesLeft", "0");
					TextView noProGamesLeftTV = (TextView) findViewById(R.id.noProGamesLeft);
					noProGamesLeftTV.setText(noProGamesLeft);

					View topLayout = findViewById(R.id.topLayout);
					ImageView logo = (ImageView) topLayout
							.findViewById(R.id.logo);
					logo.setImageResource(R.drawable.ss99_logo_small_pro);
				}

			}
		}
		// Cleared for every thread and result, so a failed or rejected registration does not block
		// later ones.
		ASyncInProgress = false;
	}

	/**
	 * The variant that carries a Bundle does nothing on this screen.
	 */
	public void onTaskCompleted(int thread, Bundle vars, String result) {

	}

}

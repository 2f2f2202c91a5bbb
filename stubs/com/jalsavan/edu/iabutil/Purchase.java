package com.jalsavan.edu.iabutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the in-app billing helper: a paid purchase of one SKU, with its order data as JSON
 * (productId, purchaseState, developerPayload) and its signature.
 */
public class Purchase {

	private final String mSku;
	private final String mDeveloperPayload;
	private final String mOriginalJson;
	private final String mSignature;

	/**
	 * Lacks the helper's order id, token and item type.
	 */
	Purchase(String sku, String developerPayload, String signature) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
		mSignature = signature;
		try {
			mOriginalJson = new JSONObject().put("productId", sku).put("purchaseState", 0)
					.put("developerPayload", developerPayload).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}

package com.jalsavan.edu.iabutil;

/**
 * Stand-in for the in-app billing helper: the store listing of one SKU, its price text and its
 * price in micros (as text).
 */
public class SkuDetails {

	private final String mPrice;
	private final String mPriceMicros;

	/**
	 * Lacks title and description.
	 */
	SkuDetails(String price, String priceMicros) {
		mPrice = price;
		mPriceMicros = priceMicros;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getPriceMicros() {
		return mPriceMicros;
	}
}

package com.jalsavan.edu.iabutil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the in-app billing helper: the SKU details asked for and the purchases owned (the
 * stand-in owns none).
 */
public class Inventory {

	private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	/**
	 * Never filled; the helper's query adds owned purchases.
	 */
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	void addSkuDetails(String sku, SkuDetails details) {
		mSkuMap.put(sku, details);
	}

	public Set<String> getSkuKeys() {
		return mSkuMap.keySet();
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}
}

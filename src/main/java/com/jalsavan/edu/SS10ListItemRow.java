/*
 * Holds one purchasable list row, with title, price text and SKU id stored exactly as given and
 * exposed through getters and setters.
 */
package com.jalsavan.edu;

public class SS10ListItemRow {
	private String title;
	/**
	 * The price is kept as display text, not as a number.
	 */
	private String price;
	private String skuId;
	
	public SS10ListItemRow(String title, String price, String skuId) {
		this.title = title;
		this.price = price;
		this.skuId = skuId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String txt) {
		this.title = txt;
	}
	
	public String getPrice() {
		return price;
	}
	
	public void setPrice(String txt) {
		this.price = txt;
	}
	
	public String getSkuId() {
		return skuId;
	}
	
	public void setSkuId(String txt) {
		this.skuId = txt;
	}
}

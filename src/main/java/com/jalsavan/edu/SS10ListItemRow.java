package com.jalsavan.edu;

/**
 * List row for a purchasable item: title, displayed price and SKU id.
 */
public class SS10ListItemRow {
	private String text1;
	private String text2;
	private String text3;
	
	public SS10ListItemRow(String text1, String text2, String text3) {
		this.text1 = text1;
		this.text2 = text2;
		this.text3 = text3;
	}

	public String getTitle() {
		return text1;
	}

	public void setTitle(String txt) {
		this.text1 = txt;
	}
	
	public String getPrice() {
		return text2;
	}
	
	public void setPrice(String txt) {
		this.text2 = txt;
	}
	
	public String getSkuId() {
		return text3;
	}
	
	public void setSkuId(String txt) {
		this.text3 = txt;
	}
}

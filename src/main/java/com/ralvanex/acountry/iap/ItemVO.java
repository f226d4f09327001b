package com.ralvanex.acountry.iap;

/**
 * Skeleton: filled by the purchases work.
 */
public class ItemVO {
	public String getItemId() {
		return "";
	}

	public String getItemPriceString() {
		return "";
	}

	public double getItemPrice() {
		return 0;
	}

	public String getCurrencyUnit() {
		return "";
	}
}

package com.ralvanex.acountry.iap;

/**
 * Skeleton: filled by the purchases work.
 */
public class PurchaseVO {
	public PurchaseVO(String json) {
	}

	public String getItemId() {
		return "";
	}

	public String getPaymentId() {
		return "";
	}

	public String getPurchaseId() {
		return "";
	}

	public String getVerifyUrl() {
		return "";
	}
}

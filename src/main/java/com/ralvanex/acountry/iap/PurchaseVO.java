/*
 * Parses the JSON once in the constructor. A null or malformed string leaves the empty object and
 * only logs the error, so every getter then returns an empty string through optString instead of
 * throwing.
 */
package com.ralvanex.acountry.iap;

import com.ralvanex.acountry.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the Samsung IAP payment activity returns it (its RESULT_OBJECT JSON). Without
 * that JSON every field is empty.
 */
public class PurchaseVO {
	private JSONObject mJson = new JSONObject();

	public PurchaseVO(String json) {
		try {
			if (json != null)
				mJson = new JSONObject(json);
		} catch (JSONException e) {
			Logger.error("[PurchaseVO] wrong purchase: " + e.getMessage());
		}
	}

	public String getItemId() {
		return mJson.optString("mItemId");
	}

	public String getPaymentId() {
		return mJson.optString("mPaymentId");
	}

	public String getPurchaseId() {
		return mJson.optString("mPurchaseId");
	}

	public String getVerifyUrl() {
		return mJson.optString("mVerifyUrl");
	}
}

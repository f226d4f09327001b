/*
 * Parses the JSON once and reads its fields on demand with opt getters. A missing field gives an
 * empty string, or 0 for the price, while malformed JSON fails in the constructor.
 */
package com.ralvanex.acountry.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item on sale, from one JSON entry of the Samsung IAP service's item list.
 */
public class ItemVO {
	private JSONObject mJson;

	public ItemVO(String json) throws JSONException {
		mJson = new JSONObject(json);
	}

	public String getItemId() {
		return mJson.optString("mItemId");
	}

	public String getItemPriceString() {
		return mJson.optString("mItemPriceString");
	}

	public double getItemPrice() {
		return mJson.optDouble("mItemPrice", 0);
	}

	public String getCurrencyUnit() {
		return mJson.optString("mCurrencyUnit");
	}
}

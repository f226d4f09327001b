/*
 * Fronts one store-specific payment system for the game and passes its results back to native
 * code. The constructor picks the implementation from an integer code and, where two API
 * generations exist, from a GameConfig flag. Every instance method then forwards to that
 * implementation, or logs and returns a fallback when none was chosen. The constructor also stores
 * itself in a static field that the static callbacks use to reach the native methods, so results
 * are passed on only while an instance exists and GameMain has one; destroy clears both the
 * payment system and that field.
 */
package com.ralvanex.acountry.iap;

import android.content.Intent;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.Preferences;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings("JniMissingFunction")
public class InAppPurchase {
	/**
	 * The last constructed instance; hasFramework reads it for the static callbacks, and destroy
	 * clears it.
	 */
	private static InAppPurchase mInstance;

	private ACountry mActivity;
	private Preferences mPrefs;
	private PaymentSystem mPaymentSystem;

	/**
	 * An unknown paymentSystem code leaves mPaymentSystem null, so every later call takes its
	 * no-payment-system branch.
	 */
	public InAppPurchase(final ACountry activity, Preferences prefs, int paymentSystem) {
		mInstance = this;

		Logger.info("[InAppPurchase] init");

		mActivity = activity;
		mPrefs = prefs;

		// 0 = Google Play, 1 = Samsung, 2 = Amazon
		if (0 == paymentSystem) {
			if (GameConfig.useOldGPApi())
				mPaymentSystem = new PaymentSystemGP(activity);
			else
				mPaymentSystem = new PaymentSystemGP_R3(activity);
			Logger.info("[InAppPurchase] set GOOGLEPLAY as primary purchase system");
		} else if (1 == paymentSystem) {
			if (GameConfig.useOldSamsungApi())
				mPaymentSystem = new PaymentSystemSamsung(activity);
			else
				mPaymentSystem = new PaymentSystemSamsung_V2(activity);
			Logger.info("[InAppPurchase] set SAMSUNG as primary purchase system");
		} else if (2 == paymentSystem) {
			mPaymentSystem = new PaymentSystemAmazon_v2(activity);
			Logger.info("[InAppPurchase] set AMAZON as primary purchase system");
		} else {
			Logger.info("[InAppPurchase] wrong primary purchase system");
		}
	}

	public String getPrimaryPaymentSystemAsString() {
		String name;
		if (mPaymentSystem == null) {
			name = "NO_PAYMENT_SYSTEM";
		} else {
			// The name comes from the code the payment system reports, not from the constructor
			// argument; for example PaymentSystemSamsung reports 1, which gives SAMSUNG.
			int paymentSystem = mPaymentSystem.getPaymentSystem();
			name = (0 == paymentSystem ? "GOOGLE_PLAY" :
					1 == paymentSystem ? "SAMSUNG" :
							2 == paymentSystem ? "AMAZON" : "UNKNOWN");
		}
		return name;
	}

	public boolean start() {
		boolean result;

		if (mPaymentSystem == null) {
			Logger.error("[InAppPurchase] start error: no active payment system");
			result = false;
		} else {
			result = mPaymentSystem.start();
		}

		return result;
	}

	public void stop() {
		if (mPaymentSystem == null) {
			Logger.error("[InAppPurchase] stop error: no active payment system");
		} else {
			mPaymentSystem.stop();
		}
	}

	public void destroy() {
		if (mPaymentSystem == null) {
			Logger.error("[InAppPurchase] destroy error: no active payment system");
		} else {
			mPaymentSystem.destroy();
			// Both references are dropped only when a payment system existed, so a second destroy
			// just logs, and hasFramework turns false after the first.
			mPaymentSystem = null;
			mInstance = null;
		}
	}

	public void onUiCreated() {
		if (mPaymentSystem == null) {
			Logger.error("[InAppPurchase] stop error: no active payment system");
		} else {
			mPaymentSystem.onUiCreated();
		}
	}

	public boolean purchase(String productID) {
		boolean result;

		if (mPaymentSystem == null) {
			Logger.error("[InAppPurchase] unable to start purchase: no active payment system");
			result = false;
		} else {
			Logger.info("[InAppPurchase] start purchase: " + productID);
			result = mPaymentSystem.purchase(productID);
		}

		return result;
	}

	public int isPurchaseAvailable() {
		int res;

		if (mPaymentSystem == null) {
			Logger.error("[InAppPurchase] unable to start purchase: no active payment system");
			// -26 is returned when no payment system exists; otherwise the status comes straight
			// from the implementation.
			res = -26;
		} else {
			res = mPaymentSystem.isPurchaseAvailable();
			Logger.info("[InAppPurchase] purchase is available with status: " + res);
		}

		return res;
	}

	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (mPaymentSystem == null) {
			Logger.error("[InAppPurchase] onActivityResult error: no active payment system");
		} else {
			mPaymentSystem.onActivityResult(requestCode, resultCode, data);
		}
	}

	public boolean isQueryPricesSupported() {
		boolean result;

		if (mPaymentSystem == null) {
			Logger.error("[InAppPurchase] isQueryPricesSupported: no active payment system");
			result = false;
		} else {
			result = mPaymentSystem.isQueryPricesSupported();
		}

		return  result;
	}

	public boolean goToPurchaseInstallPage() {
		boolean result;

		if (mPaymentSystem == null) {
			Logger.error("[InAppPurchase] goToPurchaseInstallPage: no active payment system");
			result = false;
		} else {
			result = mPaymentSystem.goToPurchaseInstallPage();
		}

		return  result;
	}

	public boolean queryPrices(String json) {
		boolean result = false;

		if (mPaymentSystem == null) {
			Logger.error("[InAppPurchase] getPrices: no active payment system");
		} else {
			Logger.info("[InAppPurchase] queryPrices json: " + json);

			Object jsonObject;
			try {
				// nextValue parses one JSON value; the expected input is an object whose "list"
				// member is an array of product id strings.
				jsonObject = new JSONTokener(json).nextValue();
			} catch (JSONException e) {
				Logger.error("[InAppPurchase] queryPrices wrong json: " + e.getMessage());
				return result;
			}

			// For {"list":["a","","b"]} the loop below logs index 1 and passes [a, b] to
			// QueryPrices.
			JSONArray products = ((JSONObject) jsonObject).optJSONArray("list");
			if (products == null) {
				Logger.error("[InAppPurchase] queryPrices wrong json, array is empty");
				return result;
			}

			ArrayList<String> list = new ArrayList<String>();

			// Empty entries are skipped instead of rejecting the whole request; optString gives an
			// empty string for a missing entry.
			for (int i=0; i<products.length(); ++i) {
				String val = products.optString(i);
				if (val.length() == 0) {
					Logger.error("[InAppPurchase] product index is empty: " + i);
				} else {
					list.add(val);
				}
			}

			// Returns false without calling the payment system when no usable id is left.
			if (list.size() == 0) {
				Logger.error("[InAppPurchase] product list is empty");
				return result;
			}

			String[] elements = list.toArray(new String[0]);
			result = mPaymentSystem.QueryPrices(elements);
		}

		return result;
	}

	/**
	 * True only while GameMain has an instance and this class has a live instance; the static
	 * callbacks check it before calling any native method.
	 */
	static boolean hasFramework() {
		return GameMain.instance() != null && mInstance != null;
	}

	/**
	 * Called by payment systems when a purchase succeeds; returns the native handler's answer, or
	 * false when that handler cannot be reached.
	 */
	public static boolean onPurchaseComplete(int paymentSystem, String productID, String transactionDetails, String signature) {
		Logger.info("[InAppPurchase] complete purchase: " + productID + " with version: " + signature);

		boolean result = false;

		if (hasFramework()) {
			result = mInstance.nativePurchaseComplete(productID, transactionDetails, signature);
		} else {
			Logger.info("[InAppPurchase] onPurchaseComplete: native lib is not loaded, nativePurchaseComplete not called");
		}

		return result;
	}

	public static void onPurchaseError(int paymentSystem, String productID, int purchaseStatus) {
		Logger.error("[InAppPurchase] fail purchase: " + productID);

		if (hasFramework()) {
			mInstance.nativePurchaseError(productID, purchaseStatus);
		} else {
			Logger.info("[InAppPurchase] onPurchaseError: native lib is not loaded, nativePurchaseError not called");
		}
	}

	public static void onLoadPriceComplete(HashMap<String, String> productPrices, HashMap<String, String> priceAmountMicros, HashMap<String, String> priceCurrencyCodes) {
		Logger.error("[InAppPurchase] onLoadPriceComplete");

		if (hasFramework()) {
			mInstance.nativeOnLoadPrices(productPrices, priceAmountMicros, priceCurrencyCodes);
		} else {
			Logger.info("[InAppPurchase] onLoadPriceComplete: native lib is not loaded, nativeOnLoadPrices not called");
		}
	}

	/**
	 * Implemented in native code; the int purchase status is widened to long when it is passed.
	 */
	private native void nativePurchaseError(String productID, long purchaseStatus);
	private native boolean nativePurchaseComplete(String productID, String transactionDetails, String signature);

	private native void nativeOnLoadPrices(HashMap<String, String> productPrices, HashMap<String, String> priceAmountMicros, HashMap<String, String> priceCurrencyCodes);
}

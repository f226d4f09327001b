/*
 * Defines what each store must provide and gives no-op defaults for the optional calls. The
 * protected helpers tag every result with getPaymentSystem, so a subclass reports only product ids
 * and store data and leaves the rest to InAppPurchase's static methods.
 */
package com.ralvanex.acountry.iap;

import android.content.Intent;

import com.ralvanex.acountry.ACountry;

import java.util.HashMap;

/**
 * Base of the store-specific payment systems that InAppPurchase forwards to. Results go to the
 * engine through InAppPurchase's static callbacks, with this store's number and version (or the
 * store's signature).
 */
public abstract class PaymentSystem {
	protected ACountry mActivity;

	public PaymentSystem(ACountry activity) {
		mActivity = activity;
	}

	/**
	 * 0 = Google Play, 1 = Samsung, 2 = Amazon
	 */
	public abstract int getPaymentSystem();

	public abstract boolean start();

	public abstract void stop();

	public abstract void onUiCreated();

	public abstract boolean purchase(String productId);

	/**
	 * 0 when purchases can be made, else the status that tells why not.
	 */
	public abstract int isPurchaseAvailable();

	public abstract boolean isQueryPricesSupported();

	public abstract boolean goToPurchaseInstallPage();

	public void destroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * The default for stores without price queries returns false and reports nothing.
	 */
	public boolean QueryPrices(String[] ids) {
		return false;
	}

	public String getVersion() {
		return "1";
	}

	/**
	 * Passes getVersion as the third argument, so a subclass that overrides getVersion changes
	 * what the engine receives here.
	 */
	protected boolean onPurchaseComplete(String productId, String transactionDetails) {
		return onPurchaseComplete(productId, transactionDetails, getVersion());
	}

	/**
	 * Stores that sign their purchases send the signature in place of the version.
	 */
	protected boolean onPurchaseComplete(String productId, String transactionDetails, String signature) {
		// The engine's boolean is handed back. Subclasses take true as the sign to finish the
		// purchase at the store, by fulfilling, confirming or consuming it.
		return InAppPurchase.onPurchaseComplete(getPaymentSystem(), productId, transactionDetails, signature);
	}

	protected void onPurchaseError(String productId, int sqStatus) {
		InAppPurchase.onPurchaseError(getPaymentSystem(), productId, sqStatus);
	}

	protected void OnLoadPriceComplete(HashMap<String, String> prices, HashMap<String, String> amounts, HashMap<String, String> currencies) {
		InAppPurchase.onLoadPriceComplete(prices, amounts, currencies);
	}
}

/*
 * Binds to in-app billing version 3 and keeps the interface only when billing is supported, so a
 * non-null mService is also the sign that purchases are possible. On connection every owned
 * purchase is sent to complete. purchase launches the buy intent for a result, and
 * onActivityResult, which the activity must forward, passes that purchase to complete too. Only
 * one purchase is tracked at a time, through mProductId. Price queries run getSkuDetails in an
 * AsyncTask and report back on the main thread.
 */
package com.ralvanex.acountry.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Google Play in-app billing version 3. Prices and the buy intent come from the store's bound
 * billing service; the purchase returns as an activity result and is consumed once the engine has
 * taken it. Purchases left unconsumed are reported again when the service connects.
 */
public class PaymentSystemGP_R3 extends PaymentSystem {
	/**
	 * The request code of the buy intent; onActivityResult ignores results with any other code.
	 */
	static final int REQUEST_CODE = 10001;

	/**
	 * Null until a connection reports billing as supported, and null again after a disconnect or
	 * destroy.
	 */
	private IInAppBillingService mService = null;
	private boolean mBound = false;
	/**
	 * The product of the purchase in flight, read and cleared by onActivityResult; a second
	 * purchase before the result overwrites it.
	 */
	private String mProductId = null;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
			try {
				if (service == null || service.isBillingSupported(3, mActivity.getPackageName(), "inapp") != 0) {
					Logger.error("[PS_GP_R3] billing is not supported");
					return;
				}
				mService = service;
				Bundle owned = service.getPurchases(3, mActivity.getPackageName(), "inapp", null);
				if (PaymentSystemGP.getResponseCode(owned) == 0) {
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// Both lists are read by the same index, so each purchase's data stays paired
					// with its signature.
					for (int i = 0; i < data.size(); i++)
						complete(data.get(i), signatures.get(i));
				}
			} catch (RemoteException e) {
				Logger.error("[PS_GP_R3] billing service error: " + e.getMessage());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	public PaymentSystemGP_R3(ACountry activity) {
		super(activity);
	}

	@Override
	public int getPaymentSystem() {
		return 0;
	}

	@Override
	public boolean start() {
		if (!mBound) {
			Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			intent.setPackage("com.android.vending");
			mBound = mActivity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
		return mBound;
	}

	@Override
	public void stop() {
		Logger.info("[PS_GP_R3] stop");
	}

	@Override
	public void destroy() {
		if (mBound)
			mActivity.unbindService(mConnection);
		mBound = false;
		mService = null;
	}

	@Override
	public void onUiCreated() {
		Logger.info("[PS_GP_R3] ui created");
	}

	@Override
	public boolean purchase(String productId) {
		if (mService == null) {
			Logger.error("[PS_GP_R3] unable to start purchase: billing service is not connected");
			return false;
		}
		try {
			Bundle buy = mService.getBuyIntent(3, mActivity.getPackageName(), productId, "inapp", "");
			int response = PaymentSystemGP.getResponseCode(buy);
			if (response != 0) {
				onPurchaseError(productId, PaymentSystemGP.getSQPurchaseStatus(response));
			} else {
				mProductId = productId;
				PendingIntent intent = buy.getParcelable("BUY_INTENT");
				mActivity.startIntentSenderForResult(intent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
			}
			return true;
		} catch (RemoteException | IntentSender.SendIntentException e) {
			Logger.error("[PS_GP_R3] unable to start purchase: " + e.getMessage());
			return false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE)
			return;

		String productId = mProductId;
		mProductId = null;
		// With no intent the response is taken as 1, and a failed or cancelled result whose
		// response is 0 is also reported as 1. For example, RESULT_CANCELED without data gives 1,
		// which maps to -20.
		int response = data == null ? 1 : PaymentSystemGP.getResponseCode(data.getExtras());
		if (resultCode == Activity.RESULT_OK && response == 0)
			complete(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		else
			onPurchaseError(productId, PaymentSystemGP.getSQPurchaseStatus(response == 0 ? 1 : response));
	}

	/**
	 * The engine gets the store's purchase data and signature; what it takes is consumed.
	 */
	private void complete(String purchaseData, String signature) {
		try {
			JSONObject purchase = new JSONObject(purchaseData);
			// Consuming needs both the engine's acceptance and a connected service; otherwise the
			// purchase stays owned.
			if (onPurchaseComplete(purchase.getString("productId"), purchaseData, signature) && mService != null)
				mService.consumePurchase(3, mActivity.getPackageName(), purchase.getString("purchaseToken"));
		} catch (JSONException | RemoteException e) {
			Logger.error("[PS_GP_R3] purchase not completed: " + e.getMessage());
		}
	}

	@Override
	public int isPurchaseAvailable() {
		return mService != null ? 0 : -15;
	}

	@Override
	public boolean isQueryPricesSupported() {
		return true;
	}

	@Override
	public boolean goToPurchaseInstallPage() {
		return false;
	}

	@Override
	public boolean QueryPrices(String[] ids) {
		// Copied into a final local, so the background task keeps the same service even if
		// mService is cleared meanwhile.
		final IInAppBillingService service = mService;
		if (service == null || ids == null || ids.length == 0)
			return false;

		final Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(ids)));
		final String packageName = mActivity.getPackageName();
		new AsyncTask<Void, Void, Bundle>() {
			@Override
			protected Bundle doInBackground(Void... params) {
				try {
					// Runs off the main thread, because getSkuDetails is a blocking binder call.
					return service.getSkuDetails(3, packageName, "inapp", query);
				} catch (RemoteException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bundle details) {
				// onPostExecute runs on the main thread. A remote failure, which arrives as null,
				// or a non-zero code reports nothing to the engine.
				if (details == null || PaymentSystemGP.getResponseCode(details) != 0) {
					Logger.error("[PS_GP_R3] query prices failed");
					return;
				}
				HashMap<String, String> prices = new HashMap<String, String>();
				HashMap<String, String> amounts = new HashMap<String, String>();
				HashMap<String, String> currencies = new HashMap<String, String>();
				try {
					// One bad entry drops the whole result, since the method returns before
					// OnLoadPriceComplete.
					for (String json : details.getStringArrayList("DETAILS_LIST")) {
						JSONObject sku = new JSONObject(json);
						String id = sku.getString("productId");
						prices.put(id, sku.getString("price"));
						// The amount stays the store's string in millionths of the currency unit;
						// for example, 990000 stands for 0.99.
						amounts.put(id, sku.getString("price_amount_micros"));
						currencies.put(id, sku.getString("price_currency_code"));
					}
				} catch (JSONException e) {
					Logger.error("[PS_GP_R3] wrong sku details: " + e.getMessage());
					return;
				}
				OnLoadPriceComplete(prices, amounts, currencies);
			}
		}.execute();
		return true;
	}
}

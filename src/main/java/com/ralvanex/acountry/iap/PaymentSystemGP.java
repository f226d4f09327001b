/*
 * Talks to the Market billing service with request Bundles, built by request and sent
 * synchronously by send. It reacts to the three broadcast actions that BillingReceiver forwards
 * through the static sInstance, which start sets and destroy clears. A purchase starts with
 * REQUEST_PURCHASE and the store's pending intent, and its request id is kept with the product id
 * so a failing RESPONSE_CODE broadcast can be reported. IN_APP_NOTIFY triggers
 * GET_PURCHASE_INFORMATION, and the PURCHASE_STATE_CHANGED broadcast that follows is handled order
 * by order, with the handled notification ids confirmed in one request.
 */
package com.ralvanex.acountry.iap;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The old Google Play (Market) billing API. Requests go through the bound MarketBillingService;
 * the store answers by broadcasts, which BillingReceiver (in the manifest) hands to the started
 * payment system: the response to a purchase request, then a notification, whose purchase
 * information (signed data and signature) is asked for and confirmed once the engine has it.
 */
public class PaymentSystemGP extends PaymentSystem {
	/**
	 * The system creates the receiver, which has no reference of its own, so broadcasts reach the
	 * payment system only through this field. While it is null, broadcasts are dropped.
	 */
	private static PaymentSystemGP sInstance = null;

	private IMarketBillingService mService = null;
	private boolean mBound = false;
	/**
	 * Set from CHECK_BILLING_SUPPORTED when the service connects, and cleared on disconnect or
	 * destroy; purchase and isPurchaseAvailable depend on it.
	 */
	private boolean mSupported = false;
	/**
	 * Maps request id to product id for purchases whose final response code has not arrived yet.
	 */
	private HashMap<Long, String> mRequests = new HashMap<Long, String>();

	public static class BillingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (sInstance != null)
				sInstance.onBillingBroadcast(intent);
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = IMarketBillingService.Stub.asInterface(binder);
			// A null reply from send counts as 6 in getResponseCode, so a failed check leaves
			// billing unsupported.
			mSupported = getResponseCode(send(request("CHECK_BILLING_SUPPORTED"))) == 0;
			Logger.info("[PS_GP] billing supported: " + mSupported);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
			mSupported = false;
		}
	};

	public PaymentSystemGP(ACountry activity) {
		super(activity);
	}

	/**
	 * The status of a store answer: RESPONSE_CODE, an int or a long; none means ok.
	 */
	static int getResponseCode(Bundle bundle) {
		// Number.intValue accepts both types: a RESPONSE_CODE of 4L reads as 4. A null bundle
		// reads as 6, which getSQPurchaseStatus maps to -12, the same as the store's own 6.
		Object code = bundle == null ? Integer.valueOf(6) : bundle.get("RESPONSE_CODE");
		return code == null ? 0 : ((Number) code).intValue();
	}

	// maps Google Play response codes (both APIs) to SQ purchase result codes
	public static int getSQPurchaseStatus(int googleStatus) {
		// Any code outside 0 to 7 falls through to -1.
		return 0 == googleStatus ? 0 :
			1 == googleStatus ? -20 :
			2 == googleStatus ? -13 :
			3 == googleStatus ? -15 :
			4 == googleStatus ? -14 :
			(5 == googleStatus || 6 == googleStatus) ? -12 :
			7 == googleStatus ? -4 :
			-1;
	}

	private Bundle request(String method) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 2);
		request.putString("PACKAGE_NAME", mActivity.getPackageName());
		return request;
	}

	private Bundle send(Bundle request) {
		try {
			return mService == null ? null : mService.sendBillingRequest(request);
		} catch (RemoteException e) {
			Logger.error("[PS_GP] billing request failed: " + e.getMessage());
			return null;
		}
	}

	@Override
	public int getPaymentSystem() {
		return 0;
	}

	@Override
	public boolean start() {
		// Set on every start, even when binding fails, so the receiver always routes to the
		// payment system started last.
		sInstance = this;
		if (!mBound) {
			Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
			intent.setPackage("com.android.vending");
			// If bindService returns false, mBound stays false, start returns false and a later
			// start tries again.
			mBound = mActivity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
		return mBound;
	}

	@Override
	public void stop() {
		Logger.info("[PS_GP] stop");
	}

	@Override
	public void destroy() {
		if (mBound)
			mActivity.unbindService(mConnection);
		mBound = false;
		mService = null;
		mSupported = false;
		if (sInstance == this)
			sInstance = null;
	}

	@Override
	public void onUiCreated() {
		Logger.info("[PS_GP] ui created");
	}

	@Override
	public boolean purchase(String productId) {
		if (!mSupported) {
			Logger.error("[PS_GP] unable to start purchase: billing is not supported");
			return false;
		}
		Bundle request = request("REQUEST_PURCHASE");
		request.putString("ITEM_ID", productId);
		Bundle response = send(request);
		int code = getResponseCode(response);
		if (code != 0) {
			onPurchaseError(productId, getSQPurchaseStatus(code));
			// The error goes through the callback, yet true is returned; false is kept for the
			// failures that report nothing to the engine.
			return true;
		}
		// The request id is stored before the intent is launched, so the RESPONSE_CODE broadcast
		// for it finds the product.
		mRequests.put(Long.valueOf(response.getLong("REQUEST_ID")), productId);
		try {
			PendingIntent intent = response.getParcelable("PURCHASE_INTENT");
			mActivity.startIntentSender(intent.getIntentSender(), new Intent(), 0, 0, 0);
			return true;
		} catch (IntentSender.SendIntentException e) {
			Logger.error("[PS_GP] unable to start purchase: " + e.getMessage());
			return false;
		}
	}

	void onBillingBroadcast(Intent intent) {
		String action = intent.getAction();
		if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			// A missing request id reads as -1 and a missing code as 6. The entry is removed
			// either way, and an unknown id or a code of 0 reports nothing.
			String productId = mRequests.remove(Long.valueOf(intent.getLongExtra("request_id", -1)));
			int code = intent.getIntExtra("response_code", 6);
			if (productId != null && code != 0)
				onPurchaseError(productId, getSQPurchaseStatus(code));
		} else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			Bundle request = request("GET_PURCHASE_INFORMATION");
			// Each request for purchase information carries a fresh random nonce.
			request.putLong("NONCE", new SecureRandom().nextLong());
			request.putStringArray("NOTIFY_IDS", new String[] { intent.getStringExtra("notification_id") });
			send(request);
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			String data = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			ArrayList<String> confirm = new ArrayList<String>();
			try {
				JSONArray orders = new JSONObject(data).optJSONArray("orders");
				for (int i = 0; orders != null && i < orders.length(); i++) {
					JSONObject order = orders.getJSONObject(i);
					String productId = order.getString("productId");
					// 0 purchased, 1 canceled, 2 refunded; a purchase is confirmed once the engine has it
					int state = order.getInt("purchaseState");
					// An order in state 1 or 2 counts as done without going to the engine, while a
					// purchased order is done only if onPurchaseComplete returns true. For
					// example, a state 0 order that the engine refuses stays unconfirmed, while a
					// state 2 order beside it is confirmed.
					boolean done = state != 0 || onPurchaseComplete(productId, data, signature);
					if (state == 1)
						onPurchaseError(productId, -20);
					// Only done orders with a notification id are confirmed. A JSON error ends the
					// loop, but ids gathered before it are still confirmed below.
					if (done && order.has("notificationId"))
						confirm.add(order.getString("notificationId"));
				}
			} catch (JSONException e) {
				Logger.error("[PS_GP] wrong purchase information: " + e.getMessage());
			}
			if (!confirm.isEmpty()) {
				Bundle request = request("CONFIRM_NOTIFICATIONS");
				request.putStringArray("NOTIFY_IDS", confirm.toArray(new String[0]));
				send(request);
			}
		}
	}

	@Override
	public int isPurchaseAvailable() {
		return mSupported ? 0 : -15;
	}

	@Override
	public boolean isQueryPricesSupported() {
		return false;
	}

	@Override
	public boolean goToPurchaseInstallPage() {
		return false;
	}
}

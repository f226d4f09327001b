/*
 * Registers itself once as the SDK listener, then asks for user data and pending purchase updates
 * on every start. All answers arrive later through the PurchasingListener callbacks. Purchases are
 * tracked by the SDK's RequestId, so a failed response can still be reported with its product id.
 * Prices come back only as display strings, and a receipt goes to the engine as JSON with the
 * user's id and marketplace added.
 */
package com.ralvanex.acountry.iap;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;

import org.json.JSONException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Amazon Appstore purchases through the Appstore SDK's PurchasingService. The user's data comes
 * first; a receipt (from a purchase, or from the purchase updates for ones not yet fulfilled) goes
 * to the engine with the user's id and is fulfilled once the engine has taken it.
 */
public class PaymentSystemAmazon_v2 extends PaymentSystem implements PurchasingListener {
	/**
	 * Guards registerListener, so repeated start calls register the listener only once.
	 */
	private boolean mRegistered = false;
	/**
	 * Set only by a successful user data response; until then isPurchaseAvailable reports -15.
	 */
	private UserData mUserData = null;
	/**
	 * Maps each purchase request to its product id until onPurchaseResponse removes it.
	 */
	private HashMap<RequestId, String> mPurchases = new HashMap<RequestId, String>();

	public PaymentSystemAmazon_v2(ACountry activity) {
		super(activity);
	}

	@Override
	public int getPaymentSystem() {
		return 2;
	}

	@Override
	public String getVersion() {
		return "2";
	}

	@Override
	public boolean start() {
		if (!mRegistered) {
			PurchasingService.registerListener(mActivity.getApplicationContext(), this);
			mRegistered = true;
		}
		PurchasingService.getUserData();
		PurchasingService.getPurchaseUpdates(false);
		return true;
	}

	@Override
	public void stop() {
		Logger.info("[PS_AMAZON] stop");
	}

	@Override
	public void onUiCreated() {
		Logger.info("[PS_AMAZON] ui created");
	}

	@Override
	public boolean purchase(String productId) {
		// purchase returns a RequestId at once, and the outcome arrives later in
		// onPurchaseResponse under that same id.
		mPurchases.put(PurchasingService.purchase(productId), productId);
		return true;
	}

	@Override
	public int isPurchaseAvailable() {
		return mUserData != null ? 0 : -15;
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
		if (ids == null || ids.length == 0)
			return false;
		PurchasingService.getProductData(new HashSet<String>(Arrays.asList(ids)));
		return true;
	}

	// maps Amazon purchase request statuses to SQ purchase result codes
	public static int getSQPurchaseStatus(PurchaseResponse.RequestStatus status) {
		// Any status other than the four named ones gives -12.
		return PurchaseResponse.RequestStatus.SUCCESSFUL == status ? 0 :
			PurchaseResponse.RequestStatus.FAILED == status ? -20 :
			PurchaseResponse.RequestStatus.INVALID_SKU == status ? -14 :
			PurchaseResponse.RequestStatus.ALREADY_PURCHASED == status ? -4 :
			-12;
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		Logger.info("[PS_AMAZON] user data: " + response.getRequestStatus());
		if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL)
			mUserData = response.getUserData();
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
			Logger.error("[PS_AMAZON] query prices failed: " + response.getRequestStatus());
			return;
		}
		// The store gives each product's price as shown to the user, without amount or currency.
		HashMap<String, String> prices = new HashMap<String, String>();
		for (Product product : response.getProductData().values())
			prices.put(product.getSku(), product.getPrice());
		OnLoadPriceComplete(prices, new HashMap<String, String>(), new HashMap<String, String>());
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		// The entry is removed whatever the status, so finished requests do not pile up. productId
		// is null for a request that did not come through purchase.
		String productId = mPurchases.remove(response.getRequestId());
		if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL)
			complete(response.getReceipt(), response.getUserData());
		else
			onPurchaseError(productId, getSQPurchaseStatus(response.getRequestStatus()));
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
			return;
		for (Receipt receipt : response.getReceipts()) {
			// Canceled receipts are skipped, so only live purchases reach the engine.
			if (!receipt.isCanceled())
				complete(receipt, response.getUserData());
		}
		// When more pages remain, the same request is made again and this callback runs once more
		// for the next batch.
		if (response.hasMore())
			PurchasingService.getPurchaseUpdates(false);
	}

	private void complete(Receipt receipt, UserData user) {
		String details;
		try {
			// If adding the user fields throws, the receipt's toString is sent instead, so the
			// engine still gets details for the sku.
			details = receipt.toJSON().put("userId", user.getUserId()).put("marketplace", user.getMarketplace()).toString();
		} catch (JSONException e) {
			details = receipt.toString();
		}
		// Fulfilment is sent only when the engine accepted the purchase; otherwise the store hears
		// nothing about this receipt.
		if (onPurchaseComplete(receipt.getSku(), details))
			PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
	}
}

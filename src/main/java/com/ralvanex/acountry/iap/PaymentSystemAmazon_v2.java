package com.ralvanex.acountry.iap;

import com.ralvanex.acountry.ACountry;

/**
 * Skeleton: filled by the purchases work.
 */
public class PaymentSystemAmazon_v2 extends PaymentSystem {
	public PaymentSystemAmazon_v2(ACountry activity) {
		super(activity);
	}

	@Override
	public int getPaymentSystem() {
		return 2;
	}

	@Override
	public boolean start() {
		return false;
	}

	@Override
	public void stop() {
	}

	@Override
	public void onUiCreated() {
	}

	@Override
	public boolean purchase(String productId) {
		return false;
	}

	@Override
	public int isPurchaseAvailable() {
		return -26;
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

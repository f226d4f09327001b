package com.ralvanex.acountry.advertising;

import com.ralvanex.acountry.ACountry;

/**
 * Skeleton: filled by the advertising work.
 */
public abstract class AdvertisingService {
	protected ACountry country;
	protected String serviceName;

	public AdvertisingService(ACountry activity, String serviceName) {
		this.country = activity;
		this.serviceName = serviceName;
	}

	public void onCreate(long nativeAppReference) {
	}

	public void onPause() {
	}

	public void onResume() {
	}
}

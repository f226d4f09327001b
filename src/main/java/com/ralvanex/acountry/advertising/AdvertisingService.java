/*
 * Holds the activity and the name that Advertising uses both as the map key and as the
 * availability query. Every hook is an empty default, so a subclass overrides only the calls it
 * needs.
 */
package com.ralvanex.acountry.advertising;

import com.ralvanex.acountry.ACountry;

import java.util.HashMap;

/**
 * The base of one advertising service. Advertising calls onCreate on each start of the game;
 * a service does nothing for the calls it does not override.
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

	public void onStop() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}

	/** A service without actions answers false. */
	public boolean doAction(String action, HashMap<String, String> param) {
		return false;
	}
}

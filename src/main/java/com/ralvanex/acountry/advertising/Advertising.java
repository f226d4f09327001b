/*
 * Keeps the started advertising services in a map by name, filled by start from the engine's flag
 * bits and checked against the engine's list of available services. Each lifecycle call is
 * forwarded to every stored service, and doAction sends an engine request to the service named by
 * provider. The native app reference given to onStart is kept, so services started later are
 * created with it; a service started before the first onStart gets 0.
 */
package com.ralvanex.acountry.advertising;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.services.AdjustService;

import java.util.HashMap;

/**
 * The advertising services the engine asks for. Each bit of the start flags enables one service,
 * which is created only once and only if the engine says it is available.
 */
public class Advertising {
	/** Bit 0 of the start flags: Adjust. */
	public static final long FLAG_ADJUST = 1;

	private ACountry mActivity;
	private GameMain mGame;
	private long mNativeAppReference = 0;
	/**
	 * Keyed by serviceName, and a name is put in at most once, so calling start again never
	 * duplicates a service.
	 */
	private HashMap<String, AdvertisingService> mServices = new HashMap<String, AdvertisingService>();

	public Advertising(ACountry activity, GameMain game) {
		mActivity = activity;
		mGame = game;
	}

	public void start(long flags) {
		if ((flags & FLAG_ADJUST) != 0) {
			startService(new AdjustService(mActivity));
		}
	}

	private void startService(AdvertisingService service) {
		if (mServices.containsKey(service.serviceName)) {
			return;
		}
		if (!mGame.isAdvertisingServiceAvailable(service.serviceName)) {
			Logger.info("[Advertising] " + service.serviceName + " is not available");
			return;
		}
		mServices.put(service.serviceName, service);
		service.onCreate(mNativeAppReference);
		// The engine starts the manager while the game runs, so a new service is resumed at once.
		service.onResume();
	}

	public boolean doAction(String provider, String action, HashMap<String, String> param) {
		AdvertisingService service = mServices.get(provider);
		// An unknown provider gives false without calling anything, for example one whose flag was
		// never set or one dropped by onDestroy.
		return service != null && service.doAction(action, param);
	}

	/** Each start creates again the services whose creation failed before. */
	public void onStart(long nativeAppReference) {
		mNativeAppReference = nativeAppReference;
		for (AdvertisingService service : mServices.values()) {
			service.onCreate(nativeAppReference);
		}
	}

	public void onStop() {
		for (AdvertisingService service : mServices.values()) {
			service.onStop();
		}
	}

	public void onPause() {
		for (AdvertisingService service : mServices.values()) {
			service.onPause();
		}
	}

	public void onResume() {
		for (AdvertisingService service : mServices.values()) {
			service.onResume();
		}
	}

	public void onDestroy() {
		for (AdvertisingService service : mServices.values()) {
			service.onDestroy();
		}
		// Cleared after the services are destroyed, so a later start builds new service objects.
		mServices.clear();
	}
}

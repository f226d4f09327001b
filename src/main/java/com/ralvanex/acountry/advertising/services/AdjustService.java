/*
 * Starts the Adjust SDK once per instance and forwards pause and resume to it. onCreate reads the
 * app token from the keys registered under the Adjust service name. It then picks sandbox or
 * production from an optional settings.ini in the app's document directory, and sets apiCreated
 * only after Adjust.onCreate returns. onPause and onResume call into Adjust only while that flag
 * is set, so lifecycle events that come before a successful start, or after a failed one, reach
 * only the base class.
 */
package com.ralvanex.acountry.advertising.services;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.ApplicationActivityDirectory;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.AdvertisingService;

import java.io.FileReader;

import org.ini4j.Ini;
import org.ini4j.Profile;

public class AdjustService extends AdvertisingService {
	private static final String SERVICE_NAME = "Adjust";

	/**
	 * Guards against a second SDK initialisation, and stays false if any step of onCreate throws
	 * before Adjust.onCreate returns.
	 */
	private boolean apiCreated = false;

	public AdjustService(ACountry activity) {
		super(activity, SERVICE_NAME);
	}

	@Override
	public void onCreate(long nativeAppReference) {
		try {
			super.onCreate(nativeAppReference);
			if (apiCreated) {
				Logger.verbose("[" + SERVICE_NAME + "] onCreate: already created");
			} else {
				AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(SERVICE_NAME);

				AdvertisingKeys.verifyKeys(keys);

				String appToken = keys.key_0;

				// check environment
				boolean useSandbox = false;
				// Any failure here, such as a missing file or a missing adjust section, is
				// swallowed and leaves production selected.
				try {
					ApplicationActivityDirectory aad = new ApplicationActivityDirectory(country.getSharedPrefs(), country);
					String fileName = aad.getDocumentDirectory() + "/settings.ini";

					FileReader reader = new FileReader(fileName);
					Ini ini;
					// The reader is closed in finally, so the file is released even when parsing
					// throws.
					try {
						ini = new Ini(reader);
					} finally {
						reader.close();
					}
					Profile.Section section = ini.get("adjust");
					// Only the exact string "1" enables sandbox; for example use_sandbox = true
					// stays on production.
					useSandbox = "1".equals(section.get("use_sandbox"));
				}
				catch (Exception e) {}

				String environment = useSandbox ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;

				// init
				AdjustConfig config = new AdjustConfig(country, appToken, environment);

				// Verbose SDK logging is turned on only for the sandbox environment.
				if (useSandbox) {
					config.setLogLevel(LogLevel.VERBOSE);
				}

				config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
					@Override
					public void onAttributionChanged(AdjustAttribution attribution) {
						Logger.verbose("[" + SERVICE_NAME + "] onAttributionChanged: " + attribution.toString());
					}
				});

				Adjust.onCreate(config);

				apiCreated = true;

				Logger.info("[" + SERVICE_NAME + "] adjust init success. key: " + appToken + ", environment: " + (useSandbox ? "sandbox" : "production"));
			}
		} catch (Exception ex) {
			Logger.error("[" + SERVICE_NAME + "] onCreate: exception " + ex.toString());
		}
	}

	@Override
	public void onPause() {
		try {
			super.onPause();
			if (apiCreated) {
				Adjust.onPause();
			}
		} catch (Exception ex) {
			Logger.error("[" + SERVICE_NAME + "] onPause: exception " + ex.toString());
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			if (apiCreated) {
				Adjust.onResume();
			}
		} catch (Exception ex) {
			Logger.error("[" + SERVICE_NAME + "] onResume: exception " + ex.toString());
		}
	}
}

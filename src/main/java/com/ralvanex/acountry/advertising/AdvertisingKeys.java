/*
 * Fetches a service's one key, key_0, from the engine through GameMain. verifyKeys throws on a
 * null or empty key_0, so a service can call it right after getKeys and refuse to start without a
 * key.
 */
package com.ralvanex.acountry.advertising;

import com.ralvanex.acountry.GameMain;

/**
 * A service's keys, as the engine gives them (key_0 is the first key).
 */
public class AdvertisingKeys {
	public static class Entry {
		public String key_0;
	}

	public static Entry getKeys(String serviceName) {
		Entry entry = new Entry();
		entry.key_0 = GameMain.instance().getAdvestingKeys(serviceName, "key_0");
		return entry;
	}

	public static void verifyKeys(Entry entry) throws Exception {
		if (entry.key_0 == null || entry.key_0.length() == 0) {
			throw new Exception("no keys");
		}
	}
}

package com.ralvanex.acountry.advertising;

/**
 * Skeleton: filled by the advertising work.
 */
public class AdvertisingKeys {
	public static class Entry {
		public String key_0;
	}

	public static Entry getKeys(String serviceName) {
		return new Entry();
	}

	public static void verifyKeys(Entry entry) throws Exception {
		throw new Exception("no keys");
	}
}

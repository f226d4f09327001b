package com.ralvanex.acountry.advertising;

import android.content.Context;

import java.io.IOException;

/**
 * Skeleton: filled by the device information work.
 */
public class AdvertisingIdClient {
	public static final class AdInfo {
		private final String mId;

		AdInfo(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}
	}

	public static AdInfo getAdvertisingIdInfo(Context context) throws IOException {
		throw new IOException("advertising id service unavailable");
	}
}

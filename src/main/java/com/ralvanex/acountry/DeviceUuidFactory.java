/*
 * Reads the stored UUID from the preferences; only when none is stored does it make a random
 * version 4 UUID and write it back. getDeviceUuid returns that one value for the object's
 * lifetime.
 */
package com.ralvanex.acountry;

import android.content.Context;

import java.util.UUID;

/**
 * The device's UUID: made once, then kept in the preferences, so it stays the same across
 * launches.
 */
public class DeviceUuidFactory {
	private static final String PREFS_SECTION = "Device";
	private static final String PREFS_UUID = "uuid";

	private String mUuid;

	public DeviceUuidFactory(Context context, Preferences prefs) {
		mUuid = prefs.getString(PREFS_SECTION, PREFS_UUID, "");
		if (mUuid.length() == 0) {
			mUuid = UUID.randomUUID().toString();
			prefs.setString(PREFS_SECTION, PREFS_UUID, mUuid);
		}
	}

	public String getDeviceUuid() {
		return mUuid;
	}
}

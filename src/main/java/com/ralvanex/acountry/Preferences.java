/*
 * Stores every value in one SharedPreferences file under section/key; for example, section Device
 * and key uuid become Device/uuid. Each setter writes through commit, which blocks until the write
 * is done and returns whether it succeeded. Preferences objects on the same context share one
 * file, so a value written through one is read by the others.
 */
package com.ralvanex.acountry;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sectioned key/value settings over the app's SharedPreferences file; a value is stored under
 * "section/key". init opens the file; a store used without init opens it on first use.
 */
public class Preferences {
	private Context mContext;
	private SharedPreferences mPrefs = null;

	public Preferences(Context context) {
		mContext = context;
	}

	public void init() {
		mPrefs = mContext.getSharedPreferences(GameConfig.getPreferencesName(), Context.MODE_PRIVATE);
	}

	private SharedPreferences prefs() {
		if (mPrefs == null) {
			init();
		}
		return mPrefs;
	}

	private static String name(String section, String key) {
		// A '/' inside a section or key is not escaped, so ("a/b", "c") and ("a", "b/c") both
		// become a/b/c.
		return section + "/" + key;
	}

	public String getString(String section, String key, String def) {
		return prefs().getString(name(section, key), def);
	}

	public boolean setString(String section, String key, String value) {
		// Each setter opens its own editor, so one call stores one value and commits it at once.
		return prefs().edit().putString(name(section, key), value).commit();
	}

	public int getInt(String section, String key, int def) {
		// getInt throws ClassCastException when a value of another type is stored under the same
		// name; the other getters do the same.
		return prefs().getInt(name(section, key), def);
	}

	public boolean setInt(String section, String key, int value) {
		return prefs().edit().putInt(name(section, key), value).commit();
	}

	public boolean getBool(String section, String key, boolean def) {
		return prefs().getBoolean(name(section, key), def);
	}

	public boolean setBool(String section, String key, boolean value) {
		return prefs().edit().putBoolean(name(section, key), value).commit();
	}
}

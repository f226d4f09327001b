/*
 * onReceive stores the referrer string raw, replacing any earlier one. retrieveReferralParams
 * later decodes it and splits it into an ordered map, and clearReferralParams writes an empty
 * string. Each call opens its own Preferences on the given context.
 */
package com.ralvanex.acountry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Takes the store's INSTALL_REFERRER broadcast (declared in the manifest) and keeps its referrer,
 * a URL-encoded "k1=v1&k2=v2" string, until the game has read it and cleared it.
 */
public class InstallReceiver extends BroadcastReceiver {
	private static final String PREFS_SECTION = "InstallReferrer";
	private static final String PREFS_REFERRER = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		// A broadcast without a referrer extra leaves the stored value unchanged.
		if (referrer != null) {
			new Preferences(context).setString(PREFS_SECTION, PREFS_REFERRER, referrer);
		}
	}

	/**
	 * The referrer's parameters in their order, empty when none is kept.
	 */
	public static Map<String, String> retrieveReferralParams(Context context) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String referrer = new Preferences(context).getString(PREFS_SECTION, PREFS_REFERRER, "");
		try {
			// The whole string is decoded before splitting, so an encoded '&' or '=' becomes a
			// separator; for example, a%3Db%26c%3Dd gives {a=b, c=d}. If decoding throws on a
			// broken % sequence, the raw string is split as it is.
			referrer = URLDecoder.decode(referrer, "UTF-8");
		} catch (Exception ex) {
			Logger.error("[InstallReceiver] referrer decode error: " + ex);
		}
		for (String pair : referrer.split("&")) {
			int eq = pair.indexOf('=');
			// eq > 0 drops pairs with no '=' or with an empty key. The value runs to the end, so
			// a=b=c gives a mapped to b=c. A repeated key takes the later value but keeps its
			// first position.
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return params;
	}

	public static void clearReferralParams(Context context) {
		new Preferences(context).setString(PREFS_SECTION, PREFS_REFERRER, "");
	}
}

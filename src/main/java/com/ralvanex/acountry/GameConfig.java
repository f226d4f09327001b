/*
 * Holds fixed values for one build, all as static methods, so shared code reads names, resources,
 * store and network settings from one place. The only table is SQ_BY_PLASMA, filled once in the
 * static block and searched in both directions. getSocNetAdapterPreferences builds a fresh Bundle
 * on every call.
 */
package com.ralvanex.acountry;

import android.os.Bundle;

import com.ralvanex.icefarm.ru.IceFarm;
import com.ralvanex.icefarm.ru.R;

import java.util.HashMap;
import java.util.Map;

/**
 * This game's configuration: names, icons, the store choices and the social networks' app
 * settings.
 */
public class GameConfig {
	private static final String PACKAGE_NAME = "com.ralvanex.icefarm.ru";

	// Samsung Plasma item group, and the SQ product id of each Samsung item
	private static final String PLASMA_ITEM_GROUP_ID = "100000100001";
	/**
	 * Keys are store item ids and values are the package name plus a product suffix. Both lookups
	 * below read this one map, so an entry added here is found either way.
	 */
	private static final Map<String, String> SQ_BY_PLASMA = new HashMap<String, String>();
	static {
		SQ_BY_PLASMA.put("000001000001", PACKAGE_NAME + ".crystals_1");
		SQ_BY_PLASMA.put("000001000002", PACKAGE_NAME + ".crystals_2");
		SQ_BY_PLASMA.put("000001000003", PACKAGE_NAME + ".crystals_3");
	}

	public static String getPackageName() {
		return PACKAGE_NAME;
	}

	public static String getPreferencesName() {
		// The SharedPreferences file that Preferences opens; a different name would point at a
		// different, empty file.
		return PACKAGE_NAME + "_preferences";
	}

	public static Class<?> getAppClass() {
		return IceFarm.class;
	}

	public static int getAppIconId() {
		return R.drawable.icon;
	}

	public static int getNotificationIcon() {
		return R.drawable.notification_icon;
	}

	public static boolean isSplashScreen() {
		return false;
	}

	public static boolean isBuildAmazon() {
		return false;
	}

	public static String getAndroidProtocol() {
		return "market://details?id=";
	}

	public static String getGCMSenderId() {
		return "451734802614";
	}

	public static boolean useOldGPApi() {
		return false;
	}

	public static boolean useOldSamsungApi() {
		return false;
	}

	public static String getPlasmaItemGroupID() {
		return PLASMA_ITEM_GROUP_ID;
	}

	/**
	 * The Samsung item of an SQ product, or null when it has none.
	 */
	public static String getPlasmaItemBySQ(String sqProductId) {
		// The map is keyed the other way, so this is a linear search over the values. An unknown
		// or null id returns null.
		for (Map.Entry<String, String> e : SQ_BY_PLASMA.entrySet()) {
			if (e.getValue().equals(sqProductId))
				return e.getKey();
		}
		return null;
	}

	/**
	 * The SQ product of a Samsung item, or "" when it has none.
	 */
	public static String getSQItemByPlasma(String plasmaItemId) {
		// Unknown ids give an empty string, not null, unlike the reverse lookup above.
		String sq = SQ_BY_PLASMA.get(plasmaItemId);
		return sq == null ? "" : sq;
	}

	/**
	 * The app settings of a social network ("mm" MoiMir, "vk" VKontakte, "fb" Facebook): app_id
	 * and secret_key, for the production or the development server.
	 */
	public static Bundle getSocNetAdapterPreferences(String net, boolean devServer) {
		// net is matched exactly and must not be null, since equals is called on it. "VK" or any
		// unknown key gives an empty Bundle.
		Bundle b = new Bundle();
		if (net.equals("mm")) {
			b.putString("app_id", devServer ? "703427" : "703425");
			b.putString("secret_key", devServer ? "mm_dev_secret_key" : "mm_secret_key");
		} else if (net.equals("vk")) {
			b.putString("app_id", devServer ? "4312877" : "4312876");
			b.putString("secret_key", devServer ? "vk_dev_secret_key" : "vk_secret_key");
		} else if (net.equals("fb")) {
			b.putString("app_id", devServer ? "512907388742305" : "512907388742304");
			b.putString("secret_key", "");
		}
		return b;
	}
}

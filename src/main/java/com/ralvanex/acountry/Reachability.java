/*
 * Asks the ConnectivityManager for the active network on every call, with nothing cached, and maps
 * the answer to the three constants. No manager, no active network, or a network that is not
 * connected gives NOT_REACHABLE.
 */
package com.ralvanex.acountry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network's reachability, as the engine counts it: not reachable, through Wi-Fi, or through
 * the mobile network.
 */
public class Reachability {
	public static final int NOT_REACHABLE = 0;
	public static final int REACHABLE_VIA_WIFI = 1;
	public static final int REACHABLE_VIA_WWAN = 2;

	private Context mContext;

	public Reachability(Context context) {
		mContext = context;
	}

	public int getNetworkReachability() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NOT_REACHABLE;
		}
		// Any connected type other than Wi-Fi, such as mobile or Ethernet, counts as
		// REACHABLE_VIA_WWAN.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? REACHABLE_VIA_WIFI : REACHABLE_VIA_WWAN;
	}
}

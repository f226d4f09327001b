package com.ralvanex.acountry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Skeleton: filled by the device information work.
 */
public class InstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}

	public static Map<String, String> retrieveReferralParams(Context context) {
		return null;
	}

	public static void clearReferralParams(Context context) {
	}
}

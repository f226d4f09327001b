/*
 * Turns one alarm intent into one notification. It reads the text, title, sound flag and custom
 * data extras and passes them to ACountry.generateNotification, with false as its fifth argument.
 */
package com.ralvanex.acountry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * Gets the alarms that LocalNotifications sets and posts their notification.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String text = intent.getStringExtra(Globals.LOCAL_NOTIFY_TEXT_TAG);
		String title = intent.getStringExtra(Globals.LOCAL_NOTIFY_TITLE_TAG);
		// A missing sound extra means no sound.
		boolean soundOn = intent.getBooleanExtra(Globals.LOCAL_NOTIFY_SOUND_ON, false);
		// The custom data arrives as a Serializable HashMap through an unchecked cast. A missing
		// extra is replaced by an empty map, so the notification code always gets a map.
		@SuppressWarnings("unchecked")
		HashMap<String, String> customData = (HashMap<String, String>) intent.getSerializableExtra(Globals.LOCAL_NOTIFY_CUSTOM_DATA);
		if (customData == null) {
			customData = new HashMap<String, String>();
		}
		Logger.info("[LocalNotificationReceiver] notify: " + text);
		ACountry.generateNotification(context, title, text, customData, false, soundOn);
	}
}

/*
 * Public constants only, with no behaviour. The string values are keys under which data is stored
 * or passed, so renaming one loses whatever was already saved or sent under the old name.
 */
package com.ralvanex.acountry;

/**
 * Constants shared by the Java side and the engine: social network results and error codes, and
 * the keys of stored settings and notification extras.
 */
public class Globals {
	// results of NetworkFactory.isNetworkAvailable
	public static final int sqc_network_not_available = 0;
	public static final int sqc_network_available = 1;

	// network ids, as NetworkFactory.createAdapter takes them
	public static final int sqc_network_google_play_services = 13;

	// login errors; the other codes are NetworkAdapter's
	public static final int sqc_network_error_general_failure = -1;
	public static final int sqc_network_error_service_unavailable = -2;
	public static final int sqc_network_error_login_disabled = -3;

	// local notifications: the Preferences section and key of the stored alarm ids
	public static final String LOCAL_NOTIFY_PREF = "LocalNotifications";
	/**
	 * Preferences joins section and key with a slash, so the ids live under
	 * LocalNotifications/ids.
	 */
	public static final String LOCAL_NOTIFY_IDS = "ids";

	// extras of the alarm intent that LocalNotificationReceiver gets
	public static final String LOCAL_NOTIFY_TEXT_TAG = "local_notify_text";
	public static final String LOCAL_NOTIFY_TITLE_TAG = "local_notify_title";
	public static final String LOCAL_NOTIFY_BADGE_NUM_TAG = "local_notify_badge_num";
	public static final String LOCAL_NOTIFY_SOUND_ON = "local_notify_sound_on";
	public static final String LOCAL_NOTIFY_CUSTOM_DATA = "local_notify_custom_data";
	public static final String REMOTE_NOTIFY_CUSTOM_DATA = "remote_notify_custom_data";

	// application settings in Preferences
	public static final String APPLICATION_SETTINGS_KEY = "ApplicationSettings";
	/**
	 * Stored by Preferences under ApplicationSettings/SilentPushMode; 0 is the default when
	 * nothing is stored.
	 */
	public static final String APPLICATION_SETTINGS_SILENT_PUSH_MODE_KEY = "SilentPushMode";
	public static final int APPLICATION_SETTINGS_SILENT_PUSH_MODE_DEFAULT_VALUE = 0;
}

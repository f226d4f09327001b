package com.ralvanex.acountry;

import android.content.Context;
import android.net.Uri;

/**
 * Skeleton: filled by the device information work.
 */
public class Phonebook {
	public static void sendEmail(Context context, String from, String to, String body, String subject, Uri attachment) {
	}

	public static void sendSms(Context context, String from, String to, String body) {
	}

	public static boolean canSendSms(Context context) {
		return false;
	}

	public static boolean canSendEmail(Context context) {
		return false;
	}

	public static String getJSONContacts(Context context) {
		return "";
	}
}

/*
 * Static helpers with no state. sendEmail and sendSms build an intent and start it, so the user
 * finishes the message in another app. canSendEmail and canSendSms check whether any activity
 * takes the same kind of intent, which matters because startActivity throws
 * ActivityNotFoundException when none does. getJSONContacts reads phone and email rows in a single
 * query and groups them by contact.
 */
package com.ralvanex.acountry;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mail, SMS and the address book: mail and SMS go out through the apps that take their intents,
 * and the contacts come back as JSON.
 */
public class Phonebook {
	private static final String EMAIL_TYPE = "message/rfc822";

	/**
	 * The sender is the mail app's account, so from is not used.
	 */
	public static void sendEmail(Context context, String from, String to, String body, String subject, Uri attachment) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type steers ACTION_SEND towards mail apps.
		intent.setType(EMAIL_TYPE);
		// EXTRA_EMAIL takes an array of addresses; here it always holds one.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (attachment != null) {
			intent.putExtra(Intent.EXTRA_STREAM, attachment);
			// The receiving app gets read access to the attachment URI for this intent only.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		context.startActivity(intent);
	}

	/**
	 * The sender is the device's own number, so from is not used.
	 */
	public static void sendSms(Context context, String from, String to, String body) {
		// The number is percent-encoded into the smsto: URI so that spaces or '+' survive parsing;
		// messaging apps read the body from the sms_body extra.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(to)));
		intent.putExtra("sms_body", body);
		context.startActivity(intent);
	}

	public static boolean canSendSms(Context context) {
		// An empty smsto: URI is enough to find an app that handles the scheme.
		return canStart(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")));
	}

	public static boolean canSendEmail(Context context) {
		return canStart(context, new Intent(Intent.ACTION_SEND).setType(EMAIL_TYPE));
	}

	private static boolean canStart(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/**
	 * [{"name":..., "phones":[...], "emails":[...]}, ...], one object a contact; "[]" when the
	 * address book cannot be read.
	 */
	public static String getJSONContacts(Context context) {
		// Keyed by contact id in first-seen order, which keeps the query's name order in the
		// output.
		Map<Long, JSONObject> contacts = new LinkedHashMap<Long, JSONObject>();
		Cursor c = null;
		try {
			// One query over Data rows of the phone or email type, sorted by display name. Columns
			// come back in projection order: 0 is the contact id, 1 the name, 2 the MIME type, and
			// 3 DATA1, which holds the number or the address.
			c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1 },
					ContactsContract.Data.MIMETYPE + " IN (?, ?)",
					new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE },
					ContactsContract.Data.DISPLAY_NAME);
			while (c != null && c.moveToNext()) {
				// Rows of one contact merge into one object: the first row sets the name and empty
				// arrays, and every row adds its value. Example: rows (7, phone, P) and (7, email,
				// E) give phones [P] and emails [E].
				JSONObject contact = contacts.get(c.getLong(0));
				if (contact == null) {
					contact = new JSONObject();
					contact.put("name", c.getString(1));
					contact.put("phones", new JSONArray());
					contact.put("emails", new JSONArray());
					contacts.put(c.getLong(0), contact);
				}
				// Only the two MIME types are selected, so a row that is not a phone is an email.
				boolean phone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(c.getString(2));
				contact.getJSONArray(phone ? "phones" : "emails").put(c.getString(3));
			}
		} catch (Exception ex) {
			Logger.error("[Phonebook] contacts error: " + ex);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return new JSONArray(contacts.values()).toString();
	}
}

/*
 * Schedules local notifications as wake-up alarms that broadcast to LocalNotificationReceiver, and
 * cancels them later. schedule parses a JSON array and hands each entry to initService, which
 * builds the broadcast intent, registers it under the next value of the static request-code
 * counter, sets the alarm and then rewrites the stored id list from m_listNotify.
 * clearBackgroundNotifications reads that space-separated id list from preferences, cancels one
 * alarm per id, and empties both the preference and the in-memory list.
 */
package com.ralvanex.acountry;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotifications 
{
	private ACountry           country;
	
	/**
	 * Static, so it is shared by every instance. The millisecond clock is truncated to its low 32
	 * bits, and the counter is incremented once per scheduled alarm so each alarm gets its own
	 * request code.
	 */
	static int             mLocalNotifyId    = (int)System.currentTimeMillis();
	
	/**
	 * Starts empty for each instance, and StoreToPrefs writes exactly this list. A new instance
	 * that schedules therefore replaces ids saved earlier that were not yet cleared.
	 */
	private ArrayList<Integer> m_listNotify;
	
	public LocalNotifications(ACountry parentCountry)
	{
		m_listNotify = new ArrayList<Integer>();		
		country = parentCountry;
	}
	
	public void clearBackgroundNotifications()
	{
		Logger.verbose("[LOCAL NOTIFICATIONS] clear background notifications");
		
		// PendingIntent matching ignores extras, so a bare intent with the same target and request
		// code finds the alarm set in initService.
		Intent intent = new Intent( country, LocalNotificationReceiver.class );
		
		Preferences prefs = country.getSharedPrefs();
		
		// restore notifications list
		String s = prefs.getString(Globals.LOCAL_NOTIFY_PREF, Globals.LOCAL_NOTIFY_IDS, "");
		
		// Returns here without clearing m_listNotify.
		if( s.length() == 0)
		{
			Logger.verbose("[LOCAL NOTIFICATIONS] nothing to clean");
			return;
		}
		
		AlarmManager am = (AlarmManager)country.getSystemService( Context.ALARM_SERVICE );
		
		Logger.verbose("[LOCAL NOTIFICATIONS] Tokenize string:" + s);
		// cancel each stored notification id
		StringTokenizer st = new StringTokenizer(s);

		while(st.hasMoreTokens())
		{
			String token = st.nextToken();
			Logger.verbose("[LOCAL NOTIFICATIONS] Token value string:" + token);
			int value = Integer.parseInt(token);
			Logger.verbose("[LOCAL NOTIFICATIONS] Token value int:" + value);
			if(value != -1)
			{	
	    		 PendingIntent sender_notify = PendingIntent.getBroadcast( country, value, intent, 0 );
	    		 Logger.verbose("[LOCAL NOTIFICATIONS] cancel notify:" + s);
				 am.cancel(sender_notify);
			}
		}
		
		Logger.verbose("[LOCAL NOTIFICATIONS] clear notifications prefs");
		// remove all stored notifications
		prefs.setString(Globals.LOCAL_NOTIFY_PREF, Globals.LOCAL_NOTIFY_IDS, "");
		
		m_listNotify.clear();
	}
	
	/**
	 * "custom_data" is required (getJSONArray throws without it), while text, time and bage_count
	 * default to empty or 0. A JSONException stops the loop, but entries already passed to
	 * initService stay scheduled. The return value is always 0.
	 */
	public long schedule(String json) {

		Logger.info("[LOCAL NOTIFICATIONS] schedule: " + json);

		try {

			JSONArray jsonArray = new JSONArray(json);

			int count_notifications = jsonArray.length();

			Logger.error("[LOCAL NOTIFICATIONS] schedule notifications count: " + count_notifications);

			for (int i = 0; i < count_notifications; i++) {

				JSONObject notify = jsonArray.getJSONObject(i);

				String text = notify.optString("text");
				int time = notify.optInt("time");
				int badge = notify.optInt("bage_count");

				JSONArray custom_data = notify.getJSONArray("custom_data");

				int data_length = custom_data.length();

				HashMap<String, String> map = new HashMap<String, String>();

				for (int j = 0; j < data_length; j++) {
					JSONObject entry = custom_data.getJSONObject(j);
					// Only the first key the iterator returns is kept from each entry object.
					String key = entry.keys().next();
					String value = entry.optString(key);
					map.put(key, value);
				}

				initService(time, text, badge, map);
			}
		}
		catch (JSONException e) {
			Logger.error("[LOCAL NOTIFICATIONS] exception:" + e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * time is an offset in seconds from now. Any exception is logged and swallowed, and the method
	 * always returns 0.
	 */
	public long initService(int time, String notification_str, int badge_count, HashMap<String, String> custom_args)
	{
		String app_name;
		// Uses the package manager label as the title, or falls back to getApplicationName.
		try 
		{
			PackageManager pm = country.getPackageManager();
			ApplicationInfo ai = country.getApplicationInfo();
			app_name =  pm.getApplicationLabel(ai).toString();
		}
		catch (Exception e)
		{
			app_name = country.getApplicationName();
		}
		
		try
		{
			Logger.verbose("[LOCAL NOTIFICATIONS] initService");
			Logger.verbose("[LOCAL NOTIFICATIONS] at_time: " + time );
			Logger.verbose("[LOCAL NOTIFICATIONS] alert_body: " + notification_str );
			Logger.verbose("[LOCAL NOTIFICATIONS] badge_num: " + badge_count );
			
			Logger.verbose("[LOCAL NOTIFICATIONS] alert_title: " + app_name );
			
	    	Calendar cal = Calendar.getInstance();
	    	
	    	// For example, time 3600 puts the alarm one hour after the current moment.
	    	cal.add(Calendar.SECOND, time );
	    	
		    Intent intent = new Intent( country, LocalNotificationReceiver.class );
		    
		    intent.putExtra(Globals.LOCAL_NOTIFY_TEXT_TAG, notification_str);
		    intent.putExtra(Globals.LOCAL_NOTIFY_TITLE_TAG, app_name);
		    intent.putExtra(Globals.LOCAL_NOTIFY_BADGE_NUM_TAG, badge_count);
		    
		    // Only a stored value of 1 turns sound off; any other value, including the default,
		    // turns it on.
		    if(country.getSharedPrefs().getInt(Globals.APPLICATION_SETTINGS_KEY, Globals.APPLICATION_SETTINGS_SILENT_PUSH_MODE_KEY, Globals.APPLICATION_SETTINGS_SILENT_PUSH_MODE_DEFAULT_VALUE) != 1)
		    {
			    intent.putExtra(Globals.LOCAL_NOTIFY_SOUND_ON, true);
		    }
			else
		    {
			    intent.putExtra(Globals.LOCAL_NOTIFY_SOUND_ON, false);
		    }
		    
			// The clone is drained while logging, so custom_args itself, which goes into the
			// intent, keeps all its entries.
			HashMap<String, String> clon = (HashMap<String, String>)custom_args.clone();
			
			Set<Map.Entry<String, String>> m = clon.entrySet();
		    
		    Iterator<Map.Entry<String, String>> it_m = m.iterator();
		    
            intent.putExtra(Globals.LOCAL_NOTIFY_CUSTOM_DATA, custom_args);
		    
		    // Used only for the log line below.
		    int count_elem = 0;
		    
			while(it_m.hasNext())
		    {	
		    	Map.Entry<String, String> entry = it_m.next();

		    	Logger.verbose("[LOCAL NOTIFICATIONS] data custom key: " + entry.getKey());
		    	Logger.verbose("[LOCAL NOTIFICATIONS] data custom value: " + entry.getValue());
		        
		        count_elem++;
			    it_m.remove();
		    }
            
            PendingIntent sender_notify = PendingIntent.getBroadcast(country, mLocalNotifyId, intent, 0);
            
            Logger.verbose("[LOCAL NOTIFICATIONS] notify alarm manager id: " + mLocalNotifyId + " entry count: " + count_elem);
            
            // Recorded before the increment, so the stored id equals the request code just used.
            m_listNotify.add(mLocalNotifyId);
            mLocalNotifyId++;

            AlarmManager am = (AlarmManager)country.getSystemService(Context.ALARM_SERVICE);

            // From Android M on, setAndAllowWhileIdle lets the alarm fire during Doze idle, which
            // plain set does not allow.
            if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender_notify);
            }
            else
            {
            	am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender_notify);
            }
            
            // Persisted after each alarm so the ids survive a process restart.
            StoreToPrefs();
		} 
		catch (Exception e)
		{
			Logger.error("[LOCAL NOTIFICATIONS] initService failed: " + e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * Writes the list as a space-separated string, for example [5, 6, 7] becomes "5 6 7", and an
	 * empty list becomes "".
	 */
	void StoreToPrefs()
	{
		Preferences prefs = country.getSharedPrefs();
	
		// convert list to a space-separated string and store notification ids
		String s = "";
		
		for( int i=0; i<m_listNotify.size(); i++ )
		{
			s += Integer.toString(m_listNotify.get(i));
			
			// divider space
			if( i < m_listNotify.size() - 1 )
			{
				s += " ";
			}
		}
		
		Logger.verbose("[LOCAL NOTIFICATIONS] store ids notifications in prefs: \"" + s + "\"");

		prefs.setString(Globals.LOCAL_NOTIFY_PREF, Globals.LOCAL_NOTIFY_IDS, s);
	}
	
	public void setupCustomData()
	{
	}
	
}

package com.ralvanex.acountry;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;

import com.google.android.gcm.GCMRegistrar;
import com.ralvanex.acountry.socnetapi.AuthDialog;
import com.ralvanex.acountry.socnetapi.FacebookDelegate;
import com.ralvanex.acountry.socnetapi.GooglePlayServicesDelegate;
import com.ralvanex.acountry.socnetapi.JAuthDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Base game activity. It forwards lifecycle events to GameMain and its delegates, and owns audio
 * focus, system UI hiding, notifications and the shared HTTP client.
 */
public abstract class ACountry extends Activity
{	
	GameMain game_main = null;
		
	public static FacebookDelegate facebookDelegate = null;
	
	static public boolean mNativeLibIsLoaded = false;	
	
	Handler mHideHandler = new Handler();
	Runnable mHideRunnable = new Runnable() 
	{
		@Override
		public void run() {
			hideSystemUi();
		}
	};
	
	private static UnhandledExceptionHandler exceptHandler = null;
	private long probeCounter = 0;
	private static DefaultHttpClient httpClient;
	private static ClientConnectionManager httpCm;
	Bundle mLastSavedInstanceState = null; 
	private boolean timerIsEnable = false;
	private GooglePlayServicesDelegate gpsDelegate = null;
	
	//notifications
	private static String SPLIT_SEPARATOR = ":::";
	private static String PREFS_TAG = "notifications";
	private static String INTENT_NOTIFICATION = "INTENT_NOTIFICATION";
	private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";

	/**
	 * The application context the notification delete receiver is registered on. Static, so the
	 * static generateNotification can register the receiver without an activity instance, and
	 * only once per application context; null again once a delete has unregistered it.
	 */
	private static Context receiverContext = null;
	private static final BroadcastReceiver receiver = new BroadcastReceiver() 
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
			Logger.info("[NOTIFICATIONS] BroadcastReceiver clear");

        	// clean all notifications on user clear
			clearNotifications(context);
			// unregistered
			receiverContext = null;
			context.getApplicationContext().unregisterReceiver(this);
        }
    };
	
    /**
     * Static and shared by all instances. It is registered in onResume and unregistered in
     * onPause.
     */
    private static ScreenBroadcastReceiver screenreceiver = new ScreenBroadcastReceiver();
	
	AudioManager audioManager; 
	AFListener afListenerMusic;
	Handler mHandler;
	boolean notNeedToRequestAudioFocus = false;
	
	public ACountry()
	{
		super();
		
		// The static delegate is replaced by every new instance, so the latest activity's delegate
		// wins.
		facebookDelegate = new FacebookDelegate(this);
	}
	
	public GooglePlayServicesDelegate getGooglePlayServices()
	{
		return gpsDelegate;
	}
	
	// show error to user, subclasses provide the implementation
	public void showGPSErrorMessage()
	{
	}
	
	// each own app should override this to provide themselves version of auth web dialog
	public AuthDialog createAuthDialog()
	{
		return new JAuthDialog(this);
	}
	
	private void memoryProbe() 
	{
		probeCounter++;
		// Logs only once per 100 calls.
		if(probeCounter == 100)
		{
			probeCounter = 0;
			Runtime rt = Runtime.getRuntime();
			
			// native memory usage (everything)		
			long memalloc_nt = (long)(((double)Debug.getNativeHeapAllocatedSize()) / 1024.0 / 1024.0);
			long available_nt = (long)(((double)Debug.getNativeHeapSize()) / 1024.0 / 1024.0);
			long free_nt = (long)(((double)Debug.getNativeHeapFreeSize()) / 1024.0 / 1024.0);

			// check for total java memory usage available
			long max_j = (rt.maxMemory() / 1024) / 1024;
			long total_j = (rt.totalMemory() / 1024) / 1024;
			long free_j = (rt.freeMemory() / 1024) / 1024;

			// log values
			Logger.info("[memory] native alocated:" + memalloc_nt + " free:" + free_nt + " available:" + available_nt);
			Logger.info("[memory]        java max:" + max_j + " free:" + free_j + " total:" + total_j);
		}
	}
	
	 // ***************************************	
	 // *****		  GCM FUNCTIONS		 *****
	 // ***************************************
	/**
	 * Initialize GooglePushNotification
	 */
	public boolean InitializePushNotifications()
	{
		Logger.info("[GCM] initialize notifications for sender_id:" + GameConfig.getGCMSenderId());
		boolean res = true;
		try
		{
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(this);
			// Make sure the manifest was properly set
			GCMRegistrar.checkManifest(this);
			
			// Get GCM registration id
			final String regId = GCMRegistrar.getRegistrationId(this);
			
			// Check if regid already presents
			if (!GCMRegistrar.isRegistered(this))
			{
				Logger.info("[GCM] query new reg_id...");
				// Registration is asynchronous; no id is passed to game_main on this path.
				GCMRegistrar.register(this, GameConfig.getGCMSenderId());
			}
			else
			{
				Logger.info("[GCM] already registered, reg_id: " + regId);
				// An existing id is passed to the game only when game_main is already set.
				if (game_main != null)
					game_main.setGCMRegistrationId(regId);
			}
		}
		catch (Exception e) 
		{
			Logger.error("[ACTIVITY] InitializePushNotifications error: " + e.getMessage());
			res = false;
		}
		
		return res;
	}
	
	public void deinitPushNotifications()
	{
		GCMRegistrar.onDestroy(this);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{		
		try
		{
			final Bundle intent_extras = intent.getExtras();
			// An intent without extras makes getExtras() return null, and the exception goes to
			// the catch below.
			if(intent_extras.containsKey(INTENT_NOTIFICATION))
			{
				// opened from a notification: clear the stored notification list
				clearNotifications(this);
			}
		}
		catch (Exception e)
		{
			Logger.info("[NOTIFICATIONS] onNewIntent clear notifications exeption: " + e.getMessage());
		}
		
		Logger.info("[NOTIFICATIONS] onNewIntent");
		super.onNewIntent(intent);

		// important! this intent used in onCreate() and onStart() methods to retrieve notification bundle
		setIntent(intent);
	}
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	    
    	Logger.info("[ACTIVITY] onStart instance=0x" + this);
    	
	    if(game_main != null)
	    {
			game_main.onStart();
			
			// Called only when game_main exists, since handleUrl dereferences it.
			handleUrl();

			if(facebookDelegate != null)
				facebookDelegate.onStart();
	    }

    	Logger.info("[ACTIVITY] done onStart instance=0x" + this);
    }    
    
    @Override
    public void onRestart()
    {
    	Logger.info("[ACTIVITY] onRestart instance=0x" + this);
    	super.onRestart();
    }
    
    public boolean isTablet(Context context) 
    {
    	// Large and xlarge layouts both count as tablets.
    	boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    	boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
    	return (xlarge || large);
    }
    
    public void startSplash()
    {
	}

	public ACountryView getCountryView()
	{
		if(game_main != null)
			return game_main.getCountryView();
		else
			return null;
	}
	
	public Preferences getSharedPrefs()
	{
		if(game_main != null)
		{
			return game_main.getSharedPrefs();
		}
		else
		{
			return null;
		}
	}

	public boolean onBackButtonPressed()
	{
		if(game_main != null)
		{
			return game_main.onBackButtonPressed();
		}
		else
		{
			return false;
		}
	}

	abstract public String getApplicationName();
	abstract public String getLocalizeApplicationName();
	abstract public boolean openHtmlHelpWindow(String url, HashMap<String, String> map);
	abstract public boolean openHtmlSupportWindow(String url);
	
	// TODO: should call global execute() here ??? for check processed calls in nested call situation
	public boolean checkCreate()
	{
		return true;
	}
	
	private void registerListenerNavigationBarReappears()
	{
		if(areTranslucentBarsAvailable())
		{
			createListenerNavigationBarReappears();
		}
	}
	/**
	 * 
	 * if area has translucent bars
	 */
	public boolean areTranslucentBarsAvailable()
	{
		boolean available = false;
		try
		{
			// Looks up a platform boolean resource by name. An id of 0 means the platform lacks
			// it, and any lookup error counts as unavailable.
			int id = getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");
			if (id != 0)
				available = getResources().getBoolean(id);
		}
		catch (Exception e)
		{
			available = false;
		}

		return available;
	}
	
	private void hideSystemUi()
	{
		if(areTranslucentBarsAvailable())
		{
			enableEmmersive();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void enableEmmersive()
	{
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
	    		| View.SYSTEM_UI_FLAG_FULLSCREEN
	    		| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	    		| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	    		| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	    		| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void createListenerNavigationBarReappears()
	{
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
		(
			new View.OnSystemUiVisibilityChangeListener()
		{
			@Override
			public void onSystemUiVisibilityChange(int visibility) 
			{    		      
				// No hide flags means the system bars came back. They are hidden again after 2
				// seconds.
				if(visibility == View.SYSTEM_UI_FLAG_VISIBLE)
					mHideHandler.postDelayed(mHideRunnable, 2000);
			}
		});
	}
	
	private Runnable audioFocusRunnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			// Locks on the listener object, the same lock onResume takes before scheduling this
			// runnable.
			synchronized(afListenerMusic) 
			{
				try
				{
					Logger.info("[ACTIVITY] try to restore audiofocus: audioManager="+audioManager+"  afListenerMusic="+afListenerMusic+" game_main="+game_main);
					// Retry loop for audio focus. It posts itself again every 500 ms until focus
					// is granted. The flag becomes true only when focus is granted and reduced
					// music was restored. A grant without reduced volume stops the loop but leaves
					// the flag false, so the next onResume starts it again.
					if((!notNeedToRequestAudioFocus) && (game_main != null) && (game_main.getSoundManager() != null))
					{
						int request_result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
						
						try
						{
							// establish lock for music
							request_result = audioManager.requestAudioFocus(afListenerMusic, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
						}
						catch (Exception e) 
						{
							Logger.info("[ACTIVITY] requestAudioFocus error");
						}

						Logger.info("[ACTIVITY] requestAudioFocus[2] result: - " + request_result);

						if(request_result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
						{
							if(game_main.getSoundManager().isMusicVolumeReduced())
							{
								game_main.getSoundManager().restoreMusicVolume();
								// microphone could interrupt playing music so we need to turn it on again
								int sample = game_main.getSoundManager().loadSample("menu");
					    		    // -1 means the "menu" sample could not be loaded, so nothing
					    		    // is played.
					    		    if(sample != -1)
					    		    	game_main.getSoundManager().playSample(sample);

								notNeedToRequestAudioFocus = true;
								
								Logger.info("[ACTIVITY] music and audiofocus restored by timer");
							}
						}
						else
						{
							// more attempt
							mHandler.postDelayed(audioFocusRunnable, 500);
						}
					}
				}
				catch (Exception e) 
				{
					Logger.error("[ACTIVITY] requestAudioFocus or restoreMusicVolume exception: " + e.getMessage());
				}
			}
		}
	};	
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

    	Logger.info("[ACTIVITY] onCreate activity instance=0x" + this);

    	// Activity reuse with a live game_main is not handled; the activity just finishes.
    	if (game_main != null)
    	{
    		// TODO: situation not supported
    		Logger.info("[ACTIVITY] onCreate activity skip, invalid case: have game main");
    		finish();
    		return;
    	}
    	
    	// no window title
    	requestWindowFeature(Window.FEATURE_NO_TITLE);

    	 // Sensor landscape needs API 9 or later; older versions keep the default orientation.
    	 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) 
    		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    
    	Logger.info("[ACTIVITY] request window features");
        // no status bar in our activity
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemUi();
        registerListenerNavigationBarReappears();

        // Created once per process, so it captures the platform's handler at that moment. Building
        // a new one on every onCreate would capture the previous instance of itself as its default
        // and chain repeatedly.
        if (exceptHandler == null)
			exceptHandler = new UnhandledExceptionHandler();

		Thread.setDefaultUncaughtExceptionHandler(exceptHandler);

		// Only one GameMain may exist, so a previous instance is torn down before a new one is
		// created.
		if(GameMain.haveInstance())
		{
			// TODO: situation not supported
			Logger.info("[ACTIVITY] onCreate activity skip, invalid case: failed create game main");
    		GameMain.forceFinishPrevInstance(this);
		}

		game_main = GameMain.create(this);	
        if(game_main.isDisableSleepMode())
        	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        
        // init default Http Client to send http request
        initDefaultHttpClient();
        // init Web sync manager to sync cookies between different WebViews
    	CookieSyncManager.createInstance(this);
    	
    	
    	gpsDelegate = new GooglePlayServicesDelegate(this, game_main);    	
    	gpsDelegate.setup(GooglePlayServicesDelegate.CLIENT_ALL);
    	
    	if (facebookDelegate != null)
    	{
    		facebookDelegate.onCreate(savedInstanceState);
    	}   
		
		// On failed init, game_main is destroyed and nulled before finish(). mHandler,
		// audioManager and afListenerMusic are then never assigned on this path.
		if(!game_main.init())
		{
			game_main.destroy();
			game_main = null;

			Logger.info("[ACTIVITY] onCreate activity skip, invalid case: failed init game main");
			finish();
		}
		else
		{
			try
			{
				final Bundle intent_extras = getIntent().getExtras();
				if(intent_extras.containsKey(INTENT_NOTIFICATION))
				{
					// opened from a notification: clear the stored notification list
					clearNotifications(this);
				}
			}
			catch (Exception e)
			{
				Logger.info("[NOTIFICATIONS] onCreate clear notifications exeption: " + e.getMessage());
			}

			mHandler = new Handler();

		    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		    afListenerMusic = new AFListener(game_main);

		    try
		    {
				int request_result = audioManager.requestAudioFocus(afListenerMusic, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				// On refusal, music is lowered and the flag stays false, so onResume schedules the
				// retry runnable.
				if(request_result == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
				{
					if((game_main != null) && (game_main.getSoundManager() != null))
						game_main.getSoundManager().reduceMusicVolume();
					else
						Logger.error("[ACTIVITY] null reference[1] for requestAudioFocus");
				}
				else
				{
					// Any result other than failure counts as focus held. onDestroy relies on this
					// flag to decide whether to abandon focus.
					notNeedToRequestAudioFocus = true;
				}
				
				Logger.info("[ACTIVITY] requestAudioFocus[1] - " + request_result);
			}
		    catch (Exception e) 
		    {
				Logger.info("[ACTIVITY] requestAudioFocus error: " + e.toString());
			}

			Logger.info("[ACTIVITY] onCreate done activity instance=0x" + this);
		}
    }
    
    @Override
    public void onResume()
    { 
	 	Logger.info("[ACTIVITY] onResume activity instance=0x" + this);
    	super.onResume();
    	{
    		// initialize broadcast receivers
    		IntentFilter screen_intent_filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            screen_intent_filter.addAction(Intent.ACTION_SCREEN_OFF);
            screen_intent_filter.addAction(Intent.ACTION_USER_PRESENT);
            
            // The shared static receiver is pointed at the current game_main on each resume,
            // before registration.
            screenreceiver.setGameMain(game_main);
            
            //register our broadcast receiver ( to track screen on, screen off, user unlock)
            registerReceiver(screenreceiver, screen_intent_filter);
            
            Logger.info("[NOTIFICATIONS] ScreenBroadcast Receiver registered");
    	}
 
    	if(facebookDelegate != null)
    	{
    		facebookDelegate.onResume();
    	}
    	
    	if (game_main != null)
		{
    		game_main.onResume();
		}
    	
    	synchronized(afListenerMusic) 
    	{
	        if(!notNeedToRequestAudioFocus) 
	        	mHandler.postDelayed(audioFocusRunnable, 0);
    	}
    	
	    Logger.info("[ACTIVITY] onResume done activity instance=0x" + this);
	}
    
    @Override
    public void onPause()
    {
	 	Logger.info("[ACTIVITY] onPause activity instance=0x" + this);
    	super.onPause();
    	
		// Stops the focus retry loop while paused.
		mHandler.removeCallbacks(audioFocusRunnable);
		
    	try
    	{
    		// Unregistering a receiver that is not registered throws IllegalArgumentException,
    		// which is logged below.
    		if(screenreceiver != null)
    			unregisterReceiver(screenreceiver);
    	}
    	catch (Exception e) 
    	{
    		Logger.info("[ACTIVITY] onPause: screenreceiver not registered");
			e.printStackTrace();
		}
    	
    	if (facebookDelegate != null)
    	{
    		facebookDelegate.onPause();
    	} 
		
		if (game_main != null)
		{
			game_main.onPause();
		}
		
	    Logger.info("[ACTIVITY] onPause done activity instance=0x" + this);
	}
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
	 	Logger.info("[ACTIVITY] onWindowFocusChanged activity has focus - " + hasFocus);
    	if (game_main != null)
		{
			game_main.onWindowFocusChanged(hasFocus);
		}
    	// Every focus change also schedules the bars to be hidden after 2 seconds.
    	mHideHandler.postDelayed(mHideRunnable,2000);
    }
    
    @Override
    public void onLowMemory()
    {
	 	Logger.info("[ACTIVITY] onLowMemory recieve memory warning activity=0x" + this);
    	super.onLowMemory();
    	
    	if(game_main != null)
    	{
			game_main.onLowMemory();
    	}
    }

	private static void clearNotifications(Context context)
	{
		Logger.info("[NOTIFICATIONS] clear");

		// MODE_MULTI_PROCESS with the package name as file, matching the file read and written by
		// generateNotification, which may run from any context.
		SharedPreferences prefs = context.getSharedPreferences(GameConfig.getPackageName(), MODE_MULTI_PROCESS);
		try
		{
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				edit.putString(PREFS_TAG, null);
				edit.commit();
			}
		}
		catch (Exception e) 
		{
			Logger.error("[NOTIFICATIONS] notifications not cleared: " + e.getMessage());
		}
	}

    public static void generateNotification(Context context, String title, String msg, 
    										HashMap<String, String> custom_data, 
    										boolean is_remote, boolean sound_on)
	{
        // prepare intent which is triggered if the notification is selected

		int icon = GameConfig.getAppIconId();
		long when = System.currentTimeMillis();
		
		Intent notificationIntent = new Intent(context, GameConfig.getAppClass());
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		SharedPreferences prefs = context.getSharedPreferences(GameConfig.getPackageName(), MODE_MULTI_PROCESS);

		String notificationsStr = prefs.getString(PREFS_TAG, "");
		// The stored list gets the separator and then the new message. For example, a stored ""
		// becomes ":::Hi", and split gives ["", "Hi"]. The empty leading entry is skipped when
		// lines are counted. Clearing writes null, which removes the key, so the next read falls
		// back to "".
		notificationsStr += (SPLIT_SEPARATOR + msg); // add last notification to string
		
		String[] notifications = notificationsStr.split(SPLIT_SEPARATOR);

		if(!custom_data.isEmpty())
		{
			if(is_remote)
				notificationIntent.putExtra(Globals.REMOTE_NOTIFY_CUSTOM_DATA, custom_data);
			else
				notificationIntent.putExtra(Globals.LOCAL_NOTIFY_CUSTOM_DATA, custom_data);
		}

		notificationIntent.putExtra(INTENT_NOTIFICATION, true);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with the latest custom data. A tap therefore always delivers the newest notification's
        // data.
        PendingIntent p = PendingIntent.getActivity(context, 0, 
        		notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
	    
	    if(sound_on)
	    	builder.setDefaults(Notification.DEFAULT_SOUND);

	    // prepare notification lite list
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		int counter = 0;
		// Walks the list newest first and skips empty pieces, so counter equals the number of real
		// messages. For example, ":::A:::B" gives lines B, A and counter 2. Empty messages are
		// dropped from the list but still count as the latest msg.
		for(int i = notifications.length - 1; i >= 0; i--)
		{
			if(!notifications[i].isEmpty())
			{
				++counter;
				inboxStyle.addLine(notifications[i]);
			}
		}
		
		// prepare big style notification 
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		// A single message gets the expanded big-text style. Two or more get the inbox style with
		// a count badge.
		if(counter == 1)
		{
			bigTextStyle.bigText(msg);
		}
		
		// Create the PendingIntent
		Intent deleteIntent = new Intent(NOTIFICATION_DELETED_ACTION);
		PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, 0);

        //register the delete receiver, which clears the notifications list pref
		if(receiverContext != context.getApplicationContext())
			context.getApplicationContext().registerReceiver(receiver, new IntentFilter(NOTIFICATION_DELETED_ACTION));
		receiverContext = context.getApplicationContext();

		Logger.info("[NOTIFICATIONS] BroadcastReceiver register");

		 // Set required fields, including the small icon, the
        // notification title, and text.
		builder.setSmallIcon(GameConfig.getNotificationIcon(), 0).
		        // The small icon only appears in the status bar to let you know you have a new notification. While your style isn't fixed, your small icon must be plain white on a transparent background.
				setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon)).
		        // large icon is the Android smartphone logo that appears at the right of the notification
				setContentTitle(title).
		         // The notification title is essentially your header for the expanded view.
				setTicker(msg).
		         // The ticker can be a brief version of your notification text.
				setContentText(msg).
		         // Your title-only style should have one line of text (denoting the source) followed by an official-sized title.
				setWhen(when).
		         // This is used for arranging your notification in the notification list and can either be the time the event actually occurred (in case of messages) or when it just happened.
				setContentIntent(p).
				setDeleteIntent(deletePendingIntent). 
				setAutoCancel(true);
		        // With this set, the notification is dismissed when the user taps it in the notification list.
		
		if(counter > 1)
			builder.setNumber(counter).setStyle(inboxStyle);
		else
			builder.setStyle(bigTextStyle);        
		
		// Get an instance of the NotificationManager service
		// Build the notification and issues it with notification manager
		int notificationId = 0; // it can help you to block all of them by calling notificationManager.cancel(notification-ID)
		// A fixed id of 0 makes each new notification replace the previous one. That is why
		// earlier messages are carried in the preference string and shown as inbox lines.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, builder.build());  
		
		try
		{
			// The grown list is saved only after posting. It is cleared when the user swipes the
			// notification away or opens the app from it.
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				edit.putString(PREFS_TAG, notificationsStr);
				edit.commit();
			}
		}
		catch (Exception e) 
		{
			Logger.error("[NOTIFICATIONS] notifications not saved: " + e.getMessage());
		}
	}
    
    //should be called by subclasses when view is created
    public void onViewCreated()
    {
    	Logger.info("[ACTIVITY] view is created, instance=0x" + this);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.info("[ACTIVITY] onActivityResult");
		Logger.info("[ACTIVITY] requestCode: " + requestCode);
		Logger.info("[ACTIVITY] resultCode: " + resultCode);

		super.onActivityResult(requestCode, resultCode, data);

		try 
		{
			if (game_main != null)
			{
				game_main.onActivityResult(requestCode, resultCode, data);
			}

			if (gpsDelegate != null)
			{
				gpsDelegate.onActivityResult(requestCode, resultCode, data);
			}

			// facebook
			if (facebookDelegate != null)
			{
				facebookDelegate.onActivityResult(this, requestCode, resultCode, data);
			}
		}
		catch (Exception e)
		{
			Logger.error("[ACTIVITY] onActivityResult exception :" + e.getMessage());
		}

		Logger.info("[ACTIVITY] onActivityResult done");
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	Logger.info("[ACTIVITY] onSaveInstanceState: " + outState.toString());
    	super.onSaveInstanceState(outState);

    	if (facebookDelegate != null)
    	{    	
    		facebookDelegate.onSaveInstanceState(outState);
    	}
    }    
    
    @Override
    public void onStop()
    {
    	Logger.info("[ACTIVITY] OnStop activity instance=0x" + this);
    	super.onStop();
    	    
        // find out whether the app went to background
    	String top_activity_package = "";
    	try
    	{
        	ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        	// Only the top running task is inspected. Its package is read only when that task is
        	// ours; otherwise the name stays "" and is treated as unknown.
        	if (getTaskId() == am.getRunningTasks(1).get(0).id)
        		top_activity_package = am.getRunningTasks(1).get(0).topActivity.getPackageName();
        	
    		Logger.info("[ACTIVITY] top activity package name: " + top_activity_package);
    	}
    	catch(Exception e)
    	{
    		Logger.error("[ACTIVITY] getRunningTasks exception: " + e.getMessage());
    	}
        
    	// top activity is unknown or is our own
    	if(game_main != null && (top_activity_package.isEmpty() || top_activity_package.equals(getPackageName()))) 
		{
			game_main.onStop();
    	}
	    
		// Stops game_main when the branch above was skipped because another package is on top, or
		// when that call did not leave it stopped.
		if(game_main != null && !game_main.isStopped()) 
		{
			game_main.onStop(); 
		}

		// The Facebook delegate is stopped only once the game reports stopped.
		if(game_main != null && game_main.isStopped())
		{
			if(facebookDelegate != null)
				facebookDelegate.onStop();
		}

	    Logger.info("[ACTIVITY] OnStop done activity instance=0x" + this);
    }
  
    @Override
    public void onDestroy()
    {
	    Logger.info("[ACTIVITY] onDestroy activity instance=0x" + this);
    	super.onDestroy();
    	
    	// The Facebook delegate's onDestroy runs only when the game was still running here.
    	if(game_main != null && (!game_main.isStopped()))
    	{
    		game_main.onStop();
    		
    		if(facebookDelegate != null)
    			facebookDelegate.onDestroy();
    	}
    	
    	if(gpsDelegate != null)
    		gpsDelegate.onDestroy();
    	
    	try
    	{
            // Focus is abandoned only when it was recorded as held.
            if(notNeedToRequestAudioFocus && (afListenerMusic != null))
            {
            	audioManager.abandonAudioFocus(afListenerMusic);
            	Logger.info("[ACTIVITY] abandonAudioFocus ");
            }
		}
    	catch (Exception e) 
    	{
    		Logger.info("[ACTIVITY] onPause: abandonAudioFocus error");
		}
    	afListenerMusic = null;
    	
	    if (game_main != null)
	    {
			game_main.destroy();
			game_main = null;
			
			// Push deinit happens only when a game_main existed.
			deinitPushNotifications();
	    }
	    
	    Logger.info("[ACTIVITY] onDestroy done activity instance=0x" + this);
    }
    
    public void forceFinish()
    {
    	Logger.info("[ACTIVITY] forceFinish instance=0x" + this);
    	// Same teardown as onDestroy. Because game_main is nulled here, a later onDestroy skips
    	// the game and push cleanup.
    	if (game_main != null)
    	{
    		if (!game_main.isStopped())
    		{    		
    			game_main.onStop();
    		}
    		
	    	game_main.destroy();
    		game_main = null;
    		
    		deinitPushNotifications();
    	}
    	finish();
		Logger.info("[ACTIVITY] done forceFinish instance=0x" + this);
    }
    
    public static boolean isSdPresent()
    {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    //return free space on sdcard, or on the data partition when no card is mounted
    public Long getStorageFreeSpace()
    {
    	File path;
		if (isSdPresent()) {
			path = Environment.getExternalStorageDirectory();
			//Directory of the external directory 
		} else {
			path = Environment.getDataDirectory();
			//Directory of the system the environment data directory
		}

		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();

		// Both factors are long, so large cards do not overflow. For example, 1,000 blocks of
		// 4,096 bytes give 4,096,000 bytes.
		return availableBlocks * blockSize;
    }
    
    public void cancelTimer()
    {
    	timerIsEnable = false;
    }
    
    public void startTimer()
    {
    	timerIsEnable = true;
    }

    public void OnFatalError(final String msg)
    {
    	Logger.error("[ACTIVITY] fatal error: " + msg);
    }
    
    public void OnMessage(final String msg)
    {
    	Logger.info("[ACTIVITY] message: " + msg);
    }
    
    public static class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler
    {
    	private Thread.UncaughtExceptionHandler defaultHandler = null;

    	public UnhandledExceptionHandler()
    	{
    		// Whatever handler was installed before this one. Crashes are forwarded to it after
    		// logging.
    		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    		Logger.info("UncaughtExceptionHandler:" + defaultHandler);
    	}
    	
    	@Override
    	public void uncaughtException(Thread t, Throwable e)
    	{
    		// check error and strack trace
    		Logger.fatal("ASSERTION (EXCEPTION!!!) JavaUnhandledExceptionHandler, thread: " + t);

    		Writer result = new StringWriter();
    		PrintWriter printWriter = new PrintWriter(result);
    		e.printStackTrace(printWriter);
    		String stacktrace = result.toString();
    		printWriter.close();
    		Logger.fatal(stacktrace);
    		
    		// pass the crash on to the previous handler, otherwise terminate
    		if(defaultHandler != null)
    		{
    			defaultHandler.uncaughtException(t, e);
    		}
    		else
    		{
    			// With no earlier handler the process is ended directly so it does not keep
    			// running after an uncaught exception.
    			System.exit(1);
    		}
    	}
    }
    
	protected void initDefaultHttpClient()
	{
		// init default Http Client to send http request
        HttpParams params = new BasicHttpParams();

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Plain http on port 80 and https on 443 (MoiMir's API server) are registered; a request
		// with any other scheme has no entry here.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// A thread-safe manager lets the static client be shared across threads. Both statics are
		// replaced on every onCreate, the previous manager shut down first.
		if (httpCm != null)
			httpCm.shutdown();
		httpCm = new ThreadSafeClientConnManager(params, schemeRegistry);
		httpClient = new DefaultHttpClient(httpCm, params);
	}

	public static synchronized DefaultHttpClient getDefaultHttpClient() 
	{
		return httpClient;
	}
    
	public byte[] getAssetFileBuffer(final String filename)
	{
		byte[] buffer = null;
		try
		{
			InputStream is = getAssets().open(filename);
			// The buffer is sized from available() and filled by one read call. Null is returned
			// when open or read throws.
			int size = is.available();
			buffer = new byte[size];
			is.read(buffer);
			is.close();
        }
		catch(IOException e)
		{
        	Logger.error("[ASSETS] unable to read: '" + filename + "' " + e.getMessage());
        }
		
		return buffer;
	}

	public boolean handleUrl()
	{
		try 
		{
			Uri targetUri = getIntent().getData();
			if(targetUri != null)
			{
				String currentUri = targetUri.toString();
				if(currentUri != null)
				{
					Logger.info("[ACTIVITY] url: " + currentUri);
					
					// The game gets the URL first; the platform UI sees it only if the game
					// declines.
					if(game_main.handleUrl(currentUri))
					{
						return true;
					}
					else
					{
						if(game_main.getPlatformUI().handleOpenUrl(currentUri))
							return true;
					}
				}
			}
		}
		catch (UnsupportedOperationException e) 
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	public void setSkipTerminate(boolean skip_terminate)
	{
		// Requires game_main to be set.
		game_main.setSkipTerminate(skip_terminate);
	}
	
}

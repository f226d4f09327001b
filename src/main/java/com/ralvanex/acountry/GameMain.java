/*
 * Connects the Android activity (ACountry) to a native game engine through JNI, as one shared
 * instance per process. create() builds the instance and calls nativeCreate. init() then builds
 * the platform helpers (downloader, preferences, directories, UI, sound, notifications, purchases,
 * GL view) and passes paths, platform, memory, language and display data to native before
 * nativeInit. Activity lifecycle, GL surface and touch callbacks make the view's GL context
 * current and forward to native. surfaceCreated starts a TimerHandler whose ticks render a native
 * frame in that context, and destroy() tears everything down and clears the shared instance.
 */
package com.ralvanex.acountry;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewConfiguration;

import com.ralvanex.acountry.advertising.Statistics;
import com.ralvanex.acountry.iap.InAppPurchase;
import com.ralvanex.acountry.socnetapi.NetworkFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameMain implements TimerHandler.TimerHandlerDelegate {
	/**
	 * Set by create() and cleared by destroy(); the static helpers instance(), haveInstance() and
	 * runWithContext() read it.
	 */
	private static GameMain mInstance = null;
	/**
	 * Holds the nativeInit result, or false when init() threw before reaching it.
	 */
	private boolean mIsValid = false;
	private ACountry mCountry = null;
	private ApplicationActivityDirectory m_AppActiveDir = null;
	private NetDownloader  net_downloader = null;
	private NetworkFactory soc_net_factory = null;
	private Preferences prefs = null;
	private SoundManager sound_manager = null;
	private InAppPurchase inapp_purchase = null;
	private PlatformUI platformUI = null;
	private Statistics statistics = null;
	private LocalNotifications localNotifications = null;
	private DeviceUuidFactory deviceUuidFactory = null;
	/**
	 * Stays false after init() because setupPaths clears it; onStop and destroy set it, so only a
	 * start that follows a stop rebuilds the native paths.
	 */
	private boolean needLogRotate;   // true means paths (and log) must be set up again on next onStart
	private ChatClientAdapter chatClientAdapter;
	
	// result of verifyExternalPrefs, written to the log during init
	private String prefsVerificationStatus = "skip verification";   
	/**
	 * Exists only between surfaceCreated and surfaceDestroyed (or destroy), so the code that
	 * starts or stops it checks it for null first.
	 */
	private TimerHandler timerHandler = null;
	private ACountryView mGLView = null;
	/**
	 * Acquired in surfaceCreated and released in surfaceDestroyed, so it is held only while the GL
	 * surface exists.
	 */
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Starts true, turns false at the end of onStart and true at the end of onStop.
	 */
	private boolean stopped = true;
	
	public ApplicationActivityDirectory getAppActiveDir() {
		return m_AppActiveDir;
	}

	public static boolean isProduction() {
		return nativeIsProduction();
	}

	public boolean isStopped() {
		return stopped;
	}

	public ACountryView getCountryView() {
		return mGLView;
	}

	/**
	 * After an onStop, rebuilds the native paths from a fresh directory object before the engine
	 * starts again. The proxy and any notification data in the launch intent are then passed to
	 * native on every start, so an intent that arrived while stopped is seen here.
	 */
	public void onStart() {
		Logger.info("[GameMain] onStart");

		if (needLogRotate) {
			setupPaths(null);
		}

		if (platformUI != null) {
			platformUI.onStart();
		}	
		
		if (mGLView != null) {
			// Makes the view's GL context current before the native call, as each lifecycle
			// forwarder here does.
			mGLView.makeCurrent();
		}
		
		nativeOnStart();
		
		checkDeviceProxy();
		
		setNativeNotificationCustomData();
		
		stopped = false;
	}
	
	/**
	 * Puts sound to sleep before the platform UI and the engine are paused.
	 */
	public void onPause() {
		Logger.info("[GameMain] onPause");

		if (mGLView != null) {
			mGLView.makeCurrent();
		}
		if (sound_manager != null) {
			sound_manager.setSleepMode(true);
		}
		
		if (platformUI != null) {
			platformUI.onPause();
		}	

		nativeOnPause();
	}
	
	/**
	 * Sound wakes only when checkLockedScreen reports false, so resuming behind a lock screen
	 * leaves it asleep.
	 */
	public void onResume() {
		Logger.info("[GameMain] onResume");
		
		if (mGLView != null) {
			mGLView.makeCurrent();
		}
		
		if (platformUI != null) {
			platformUI.onResume();
		}

		if (soc_net_factory != null) {
			soc_net_factory.onResume();
		}
		
		if (sound_manager != null) {
			if (!sound_manager.checkLockedScreen()) {
				sound_manager.setSleepMode(false);
			}
		}
		
		nativeOnResume();
	}
	
	public void onStop() {
		Logger.info("[GameMain] onStop");
		// Makes the next onStart call setupPaths(null) and rebuild the directories from
		// preferences.
		needLogRotate = true;
		
		if (platformUI != null) {
			platformUI.onStop();
		}
		
		if (mGLView != null) {
			mGLView.makeCurrent();
		}
		
		nativeOnStop();
		
		// Set only after every stop step has run; onStart sets it back to false at its end.
		stopped = true;
		
	}
	
	public void onInternalStorageLow() {
		nativeLowMemoryStorage();
	}

	/**
	 * Sends fresh memory figures first, so the native low-memory handler works from current
	 * numbers.
	 */
	public void onLowMemory() {
		setNativeMemoryInfo();

		// notify the engine about low memory
		if (mGLView != null) {
			mGLView.makeCurrent();
		}
		
		nativeOnLowMemory();
	}

	/**
	 * Passes every result to both adapters; no request code is filtered here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (soc_net_factory != null) {
			soc_net_factory.onActivityResult(requestCode, resultCode, data);
		}

		if (inapp_purchase != null) {
			inapp_purchase.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Thin wrapper over DisplayUtils; it keeps no state.
	 */
	public double getInches(int widthPixels, int heightPixels, double xdpi, double ydpi) {
		return DisplayUtils.getInches(widthPixels, heightPixels, xdpi, ydpi);		
	}
	
	public double getScale(int width, int height, double screenInches, int theme) {
		return DisplayUtils.getScale(width, height, screenInches, theme);
	}
	
	public int getTheme(int width, int height, double screenInches) {
		return DisplayUtils.getTheme(width, height, screenInches);
	}
	
	/**
	 * Shows a cancelable dialog on the activity with the error text appended and no buttons.
	 */
	public void ShowParadigmError(String error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mCountry);
		builder.setMessage("Invalid paradigm or scale! \n\n" + error)
				.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Computes the interface paradigm from the activity and the given size, then hands native the
	 * size, type, scale and both DPI values.
	 */
	public void setParadigmAndScale(int width, int height) {
		try {
			Logger.info("[GameMain] setParadigmAndScale...");
			DisplayUtils.InterfaceParadigm paradigm = DisplayUtils.getInterfaceParadigm(mCountry, width, height);
			
			// The switch only logs; any type outside 0 to 3 logs as unknown but is still passed to
			// native unchanged.
			switch(paradigm.getInterfaceType())
			{
			case 0:
				Logger.info("[GameMain] Select interface paradigm: INTERFACE_PARADIGM_PHONE");
				break;
			case 1:
				Logger.info("[GameMain] Select interface paradigm: INTERFACE_PARADIGM_HIRES");
				break;
			case 2:
				Logger.info("[GameMain] Select interface paradigm: INTERFACE_PARADIGM_TABLET");
				break;
			case 3:
				Logger.info("[GameMain] Select interface paradigm: INTERFACE_PARADIGM_TABLET_HIRES");
				break;
			default:
				Logger.info("[GameMain] Select interface paradigm: INTERFACE_PARADIGM_UNKNOW");
				break;			
			}		
			
			nativeDeviceInfo(width, height, paradigm.getInterfaceType(), paradigm.getScale(), DisplayUtils.GetXDPI(mCountry), DisplayUtils.GetYDPI(mCountry));
		}
		catch (Exception e) {
			Logger.error("[GameMain] setParadigmAndScale:init failed: " + e.toString());
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter( writer);
			e.printStackTrace(printWriter);
			printWriter.flush();          
			Logger.error("[GameMain] setParadigmAndScale:init failed backtrace: " + writer.toString());
		}
	}

	/**
	 * Builds the instance lazily. A later call returns the existing instance, which keeps the
	 * activity it was first created with.
	 */
	public static GameMain create(ACountry country) {
		if (mInstance == null) {
			mInstance = new GameMain(country);
			return mInstance;
		}
		else {
			return mInstance;
		}
	}

	// Finishes the activity held by a previous instance when a different activity object is started
	public static void forceFinishPrevInstance(ACountry new_instance) {
		try {
			if (mInstance != null) {			
				Logger.error("[GameMain] forceFinishPrevInstance");
				if (mInstance.mCountry != null && mInstance.mCountry != new_instance) {
					Logger.error("[GameMain] forceFinishPrevInstance mCountry.finish() instance=0x" + mInstance.mCountry);
					mInstance.mCountry.forceFinish();
					Logger.error("[GameMain] forceFinishPrevInstance mCountry.finish() <- ");
				}
				else {
					Logger.error("[GameMain] forceFinishPrevInstance mCountry is null");
				}
			}
			else {
				Logger.error("[GameMain] forceFinishPrevInstance mInstance is null");
			}
		}
		catch(Exception e) {
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter( writer);
			e.printStackTrace(printWriter);
			printWriter.flush();
			Logger.error("[GameMain] forceFinishPrevInstance failed: " + e.toString() + " " + writer.toString());
		}
	}

	/**
	 * Resets the timer first so that no render tick runs during teardown, then makes the context
	 * current for nativeDestroy, then releases the view.
	 */
	public void destroy() {
		if (timerHandler != null) {
			timerHandler.reset();
			timerHandler = null;
		}
		
		if (mGLView != null) {
			mGLView.makeCurrent();
		}	
		
		// nativeDestroy runs only while the shared instance is set; clearing it right after makes
		// a second destroy() skip the native call.
		if (mInstance != null) {
			nativeDestroy();
			mInstance = null;
		}
		
		if (mGLView != null) {
			mGLView.release();
			mGLView = null;
		}
		
		net_downloader = null;
		soc_net_factory = null;
		sound_manager = null;
		
		if (inapp_purchase != null) {
			// Purchase and platform UI adapters get their own destroy call; the other helpers are
			// just dropped.
			inapp_purchase.destroy();
		}
		
		inapp_purchase = null;
		

		if (platformUI != null) {
			platformUI.destroy();
		}
		platformUI = null;
		
		statistics = null;
		localNotifications = null;
		deviceUuidFactory = null;
		chatClientAdapter = null;
		
		// Turns native logging off; the constructor of the next instance turns it back on.
		Logger.SetEnableNativeLog(false);
		needLogRotate = true;  // new mInstance need log from very beginning, force rotate
		Logger.info("[GameMain] destroy");
	}
	
	public static GameMain instance() {
		
		return mInstance;
	}
	
	public static boolean haveInstance() {
		return (mInstance != null);
	}
	
	/**
	 * Enables native logging before nativeCreate, so the native side can log from the moment it is
	 * created.
	 */
	private GameMain(ACountry country) {
		Logger.info("[GameMain] ctr begin");
		mCountry = country;

		Logger.SetEnableNativeLog(true);
		nativeCreate();
		Logger.info("[GameMain] ctr end");
	}
	
	/**
	 * A null argument rebuilds the directory object from preferences and the base context. Either
	 * way the three directories go to native, and the rotate flag is cleared.
	 */
	private void setupPaths(ApplicationActivityDirectory aad) {
		if (aad == null) {
		// re-init data, on stop onStop set need to rotate
			aad = new ApplicationActivityDirectory(prefs, mCountry.getBaseContext());
		}
		
		nativeSetPaths(aad.getApkDirectory(), aad.getDocumentDirectory(), aad.getCacheDirectory());
		needLogRotate = false;
	}
	
	
	/**
	 * Needs init() to have created sound_manager; music restarts only when the screen is not
	 * locked.
	 */
	public void reinitSound() {
		if (!sound_manager.checkLockedScreen()) {	
			sound_manager.setSleepMode(false);
			sound_manager.playMusic(true);
		}
	}
	
	/**
	 * Builds the helpers in an order the code depends on: prefs before the directory object that
	 * takes them, the paths before the directories are created, and deviceUuidFactory before
	 * setNativePlatformInfo, which reads getUID. Any exception returns false and leaves the fields
	 * built so far in place.
	 */
	public boolean init() {
		try
		{			
			net_downloader = new NetDownloader(this.mCountry);
			soc_net_factory = new NetworkFactory(this.mCountry);
			
			prefs = new Preferences(this.mCountry);
			prefs.init();			
						
			m_AppActiveDir = new ApplicationActivityDirectory(prefs,this.mCountry);
			setupPaths(m_AppActiveDir);
			
			platformUI = new PlatformUI(this.mCountry, this);
			platformUI.init();

			statistics = new Statistics(this.mCountry, this);
			
			Logger.info("[GameMain] create document and cache dirs");
			createDir(m_AppActiveDir.getDocumentDirectory());
			createDir(m_AppActiveDir.getCacheDirectory());
			
			sound_manager = new SoundManager(this.mCountry.getAssets(), (AudioManager)this.mCountry.getSystemService(Context.AUDIO_SERVICE));
			sound_manager.setPowerManager((PowerManager)this.mCountry.getSystemService(Context.POWER_SERVICE));
			sound_manager.setKeyguardManager((KeyguardManager)this.mCountry.getSystemService(Context.KEYGUARD_SERVICE));
			// When the app starts behind a lock screen, sound begins asleep.
			if (sound_manager.checkLockedScreen()) {
				sound_manager.setSleepMode(true);
			}
	
			localNotifications = new LocalNotifications(this.mCountry);
			localNotifications.clearBackgroundNotifications();

			deviceUuidFactory = new DeviceUuidFactory(mCountry.getApplicationContext(), prefs);			

			setNativePlatformInfo();
			setNativeMemoryInfo();
			
			// The purchase adapter gets the payment-system id reported by native.
			inapp_purchase = new InAppPurchase(this.mCountry, prefs, getPrimaryPaymentSystem());
			inapp_purchase.start();

			chatClientAdapter = new ChatClientAdapter();				
	
			Logger.info("[GameMain] primary payment system: " + inapp_purchase.getPrimaryPaymentSystemAsString());
			Logger.info("[GameMain] external prefs status: " + prefsVerificationStatus);
			
			m_AppActiveDir.dump();

			// Bytes are converted to whole megabytes by integer division, e.g. 52428800 / 1024 /
			// 1024 = 50.
			long freeSpace = mCountry.getStorageFreeSpace();
			if (ACountry.isSdPresent()) {
				Logger.info("[GameMain] device has SD card, free space: " + freeSpace/1024/1024 + " Mb");
			}
			else {
				Logger.info("[GameMain] device has no SD card, free space: " + freeSpace/1024/1024 + " Mb");
			}
			
			// For languages other than Chinese, only the language code (such as "en") is sent.
			String deviceLang = Locale.getDefault().getLanguage();
			Logger.info("[GameMain] device default locale: " + Locale.getDefault().toString());
			// For Chinese the region matters as well as the language,
			// so the whole locale string is sent (e.g. zh_CN, zh_HK)
			if (deviceLang.equals("zh")) {
				deviceLang = Locale.getDefault().toString();
			}
			Logger.info("[GameMain] setting language to '"+deviceLang+"'");
			nativeSetLanguageCode(deviceLang);

		   // Create our ACountryView
			mGLView = new ACountryView(this.mCountry, this);		
			mGLView.init();
			ViewConfiguration vc = ViewConfiguration.get(mGLView.getContext());
			// The touch slop is the platform's density-scaled value in pixels, read from the new
			// view's context.
			nativeSetTouchSlop(vc.getScaledTouchSlop());
			
			// With a splash screen the activity shows the splash first; otherwise the GL view
			// becomes the content at once.
			if (GameConfig.isSplashScreen()) {
				Logger.info("[GameMain] splash screen is enabled.");
				mCountry.startSplash();
			}
			else {
		        mCountry.setContentView(mGLView);
			}
			
			@SuppressWarnings("deprecation")
			DisplayMetrics metrics = new DisplayMetrics();
			mCountry.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Uses the full display metrics here; onGLInit repeats the call later with the actual
			// surface size.
			setParadigmAndScale(metrics.widthPixels, metrics.heightPixels);

			// init() reports the engine's result, not just the absence of exceptions.
			mIsValid = nativeInit();

		}
		catch (Exception e)
		{			
			mIsValid = false;
			Logger.fatal("[GameMain] init error: " + e.getMessage());
			return false;
		}
		
		return mIsValid;
	}
	
	public boolean isDisableSleepMode() {
		return nativeIsDisableSleep();
	}

	public PlatformUI getPlatformUI() {
		return platformUI;
	}
	
	public Preferences getSharedPrefs() {
		return prefs;
	}
	
	public InAppPurchase getPurchaseAdapter() {
		return inapp_purchase;
	}

	public SoundManager getSoundManager() {
		return sound_manager;
	}
	
	public NetworkFactory getNetworkFactory() {
		return soc_net_factory;
	}

	public Statistics getStatisticsAdapter() {
		return statistics;
	}

	public LocalNotifications getLocalNotificationsMgr() {
		return localNotifications;
	}
	
	public ChatClientAdapter getChatClientAdapter() {
		return chatClientAdapter;
	}

	/**
	 * Builds the URL by plain concatenation of the configured protocol and the app name, with no
	 * encoding, and opens it with a VIEW intent.
	 */
	public void goToRateApp(String appName) {
		String protocol = GameConfig.getAndroidProtocol();
		String raw_url = protocol + appName;

		Logger.info("[GameMain] goToRateApp (" + raw_url + ")");
		mCountry.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(raw_url)));
	}
	
    /**
     * A null or empty buffer sends no attachment. Otherwise the bytes are written to the documents
     * directory under the attach name, replacing any file already there, and the file is shared
     * through a FileProvider URI with a plain file URI as fallback.
     */
    public void sendEmail(String from, String to, String body, String subject, String attach, String mime, byte[] byteBuffer)
    {
    	Logger.info("[GameMain] sendEmail");
        if (byteBuffer != null && byteBuffer.length > 0)
        {
        	try
        	{
        		ApplicationActivityDirectory aad = new ApplicationActivityDirectory(prefs, mCountry);
        		File attachFile = new File(aad.getDocumentDirectory()+File.separator+attach);
        		Logger.info("new File ("+Uri.fromFile(attachFile)+")");
        		if(!attachFile.exists()) {
        			Logger.info("create attach File");
        			attachFile.createNewFile();
        		}else {
        			Logger.info("delete old attach File");
        			attachFile.delete();
        			attachFile.createNewFile();
        		}
        		
        		// Opened with append=false, so the file holds only this buffer; the finally block
        		// closes the stream even when the write fails.
        		FileOutputStream sout = new FileOutputStream(attachFile, false);
        		try {
        			sout.write(byteBuffer);
        			sout.flush();
        		} finally {
        			sout.close();
        		}
            	// The authority is the package name followed by ".fileprovider".
            	String fileprovider =  GameConfig.getPackageName() + ".fileprovider";
                Logger.info("[email] file provider: "+fileprovider);
                Uri fileUri = null;
                try {
                    fileUri=FileProvider.getUriForFile(mCountry, fileprovider, attachFile);
                    Logger.info("[email] uri:" + fileUri.toString());
                }catch(Exception ex) {
                    Logger.error("[email] get uri exception: "+ex);
                }
                // A null URI here means getUriForFile threw, and the plain file URI is used
                // instead.
                if(fileUri == null){
                    fileUri = Uri.fromFile(attachFile);
                    Logger.info("[email] use deprecated uri: " + fileUri.toString());
                }
        		Phonebook.sendEmail(mCountry, from, to, body, subject, fileUri);
        	}
        	catch (Exception e)
        	{
        		Logger.error("[email] unable attach file to email: "+e.getMessage());
        		Phonebook.sendEmail(mCountry, from, to, body, subject, null);
			}
        }
        else
        {
    		Phonebook.sendEmail(mCountry, from, to, body, subject, null);
        }
    }

	public void sendSms(String from, String to, String body) {
		Phonebook.sendSms(mCountry, from, to, body);
	}

	public boolean canSendSms() {
		return Phonebook.canSendSms(mCountry);
	}

	public boolean canSendEmail() {
		return Phonebook.canSendEmail(mCountry);
	}
	
	public String getContacts() {
		return Phonebook.getJSONContacts(mCountry);
	}

	
	/**
	 * Uses the text-only android.text.ClipboardManager and returns true whenever no exception is
	 * thrown.
	 */
	public boolean setToClipboard(String text) {
		Logger.info("[ACTIVITY] setToClipboard text: " + text);
		
		ClipboardManager clipboard = (ClipboardManager)mCountry.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
		
		return true;
	}

	/**
	 * Works only after init() has created deviceUuidFactory.
	 */
	public String getUID() {
		return deviceUuidFactory.getDeviceUuid();
	}
	
    /**
     * Returns true when the directory already exists or mkdirs succeeds, and false when mkdirs
     * returns false or throws.
     */
    private boolean createDir(String dir) {

		File file = new File(dir);
		if(file.exists()) {
			Logger.info("[GameMain] dir \"" + dir + "\" is exist");
		}
		else {
			try {
				if (!file.mkdirs()) {
					Logger.error("[GameMain] unable to create dir \"" + dir + "\"");	
					return false;
				}
				else {
					Logger.error("[GameMain] create dir \"" + dir + "\"");
				}
			}
			catch (SecurityException e) {
				Logger.error("[GameMain] unable to create dir \"" + dir + "\" reason:" + e.getMessage());
				return false;
			}
			catch (Exception e) {
				Logger.error("[GameMain] unable to create dir \"" + dir + "\" reason:" + e.getMessage());
				return false;
			}
		}

        return true;
    }
    
	/**
	 * Native entry points provided by the engine's library; those that are not static act on the
	 * engine state created by nativeCreate.
	 */
	private static native boolean nativeIsProduction();
	private native void nativeCreate();
	private native void nativeDestroy();
	private native boolean nativeInit();
	private native boolean nativeIsDisableSleep();
	private native void nativeSetPaths(String apkDirectory, String documentDirectory, String cacheDirectory);
	
	private native void nativeLowMemoryStorage();
	private native void nativeSetMemoryInfo(int total, int free, int used);
	private native void nativeUpdateMemoryInfo();
	private native void nativeSetPlatformInfo(String platformName, String release, String  device, String manufacturer, String uid);
	
	private native void nativeOnGLInit(int width, int height);
	private native void nativeOnPause();
	private native void nativeOnResume();
	private native void nativeOnStart();
	private native void nativeOnStop();
	private native void nativeOnTerminate();
	private native void nativeOnLowMemory();
	private native void nativeOnGLResize(int width, int height);
	private native void nativeOnGLDeinit();
	private native boolean nativeGLRender();
		
	private native void nativeMotionAppendPoint(int pointerId, float x, float y);
	private native void nativeMotionSend();
	private native void nativeMotionDown(boolean need_clear);
	private native void nativeMotionMove();
	private native void nativeMotionUp();
	private native void nativeSetTouchSlop(int touchslop);
	private native boolean nativeOnBackPressed();

	private native void nativeDeviceInfo(int width, int height, int interfaceType, double scale, double xdpi, double ydpi);
	private static native void	nativeSetLanguageCode(String languageCode);
	
	private native boolean nativeIsAdvertisingServiceAvailable(String serv_name);
	private native String nativeGetAdvestingKeys(String serv_name, String key_name);
	public static native void nativeSetNotificationCustomData(String data, boolean is_remote);
	public native void nativeSetSkipTerminate(boolean value);
	private static native boolean nativeNeedOpenGLES2();
	private static native boolean nativeNeed3dRendering();
	public native void nativeGCMSetRegistrationId(String reg_id);
	public native boolean nativeHandleUrl(String url);
	protected native void setDeviceProxy(String addr);
	
	private static native int nativeGetPrimaryPaymentSystem();
	
	/**
	 * Hands the id to native on the UI thread; the parameter is final so the runnable can capture
	 * it.
	 */
	public void setGCMRegistrationId(final String registrationId) {
		mCountry.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				nativeGCMSetRegistrationId(registrationId);
			}
		});
	}
	
	public boolean handleUrl(String url) {
		return nativeHandleUrl(url);
	}
	
	public boolean needOpenGLES2() {
		return nativeNeedOpenGLES2();
	}

	public boolean need3DSurface() {
		return nativeNeed3dRendering();
	}
	
	/**
	 * Recomputes paradigm and scale from the real surface size before native GL setup.
	 */
	public void onGLInit(int width, int height) {
		if (mGLView != null) {
			mGLView.makeCurrent();
		}
		else {
			Logger.info("[GameMain] !mGLView");
		}
		setParadigmAndScale(width, height);
		nativeOnGLInit(width, height);
	}
	
	public void onGLResize(int width, int height) {
		if (mGLView != null) {
			mGLView.makeCurrent();
		}
		else {
			Logger.info("[GameMain] !mGLView");
		}
		nativeOnGLResize(width, height);
	}

	public void onGLDeinit() {
		if (mGLView != null) {
			mGLView.makeCurrent();
		}
		else {
			Logger.info("[GameMain] !mGLView");
		}
		nativeOnGLDeinit();
	}
	

	/**
	 * result starts false, and the method returns whatever run() has stored by the time
	 * runWithContext returns.
	 */
	public boolean onBackButtonPressed() {
		BackRunnable r = new BackRunnable();
		mGLView.runWithContext(r);
		return r.result;
	}
	
	class BackRunnable implements Runnable {

		public boolean result = false;
		
		public BackRunnable() {
		}
		
		@Override
		public void run() {
			result = nativeOnBackPressed();
		}
		
	}

	/**
	 * The id comes straight from native and is what init() passes to InAppPurchase.
	 */
	private int getPrimaryPaymentSystem() { 
		return nativeGetPrimaryPaymentSystem();
	}

	/**
	 * Detects a first run through the "Application"/"Installed" flag in prefs. The flag is set to
	 * true before the delete is tried, so the preferences file in the document directory is
	 * deleted at most on the first run. Returns true when that step completes or the install is
	 * not new, and false when prefs is null or an exception is caught; the status string is what
	 * init() logs.
	 */
	protected boolean verifyExternalPrefs(String documentDir){
		boolean result = false;
		prefsVerificationStatus ="";
		String prefsFileName = documentDir + File.separator + "preferences.txt";	

		if (prefs == null) {
			prefsVerificationStatus = "detect app installation fail: no prefs";
		}
		else {
			boolean appExist = prefs.getBool("Application", "Installed", false);
			prefs.setBool("Application", "Installed", true);
		
			try{
				if (!appExist) {
					prefsVerificationStatus = "new app installation. try delete prefs: \"" + prefsFileName +"\"";
					File file = new File(prefsFileName);
					if (file.exists()) {
						file.delete();
						prefsVerificationStatus = prefsVerificationStatus + ". delete prefs: done";
					}
					else {
						prefsVerificationStatus = prefsVerificationStatus + ". delete prefs: skip, file is not exist";
					}
				}
				else {
					// The status was cleared above, so it reads just "not new app installation".
					prefsVerificationStatus = prefsVerificationStatus + "not new app installation";
				}
					result = true;
			}
			catch (SecurityException e){
				prefsVerificationStatus = prefsVerificationStatus + ". delete prefs error: " + e.getMessage();
			}
			catch (Exception e) {
				prefsVerificationStatus = prefsVerificationStatus + ". delete prefs error: " + e.getMessage();
			}
		}
	
		return result;
	}
	
	/**
	 * Sends total as 0, free as the system's available memory in bytes capped at
	 * Integer.MAX_VALUE, and used as this process's private dirty memory converted from KB to
	 * bytes, e.g. 51200 KB becomes 52428800.
	 */
	private void setNativeMemoryInfo(){
		ActivityManager activityManager = (ActivityManager) mCountry.getSystemService(Context.ACTIVITY_SERVICE);
		
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(info);

		// total memory is not reported
		int total = 0;
		int free = (int)Math.min(info.availMem, Integer.MAX_VALUE);

		Debug.MemoryInfo pinfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(pinfo);
		// getTotalPrivateDirty returns in KB
		int used = pinfo.getTotalPrivateDirty() * 1024;
		
		nativeSetMemoryInfo(total, free, used);
	}
	
	/**
	 * Logs the Build fields, then sends native the OS name, release, device, manufacturer and
	 * device UID; it relies on deviceUuidFactory already existing.
	 */
	private void setNativePlatformInfo() {
		String platformName = "android";
		
		String buildDisplay = Build.DISPLAY;
		String deviceUID = getUID();
		String deviceManuf = Build.MANUFACTURER;
		
		Logger.info("[PLATFORM]      os: " + platformName );
		Logger.info("[PLATFORM] release: " + Build.VERSION.RELEASE );
		Logger.info("[PLATFORM]     UID: " + deviceUID);
		Logger.info("[PLATFORM]   board: " + Build.BOARD );
		Logger.info("[PLATFORM]     cpu: " + Build.CPU_ABI );
		Logger.info("[PLATFORM]   brand: " + Build.BRAND );
		Logger.info("[PLATFORM]  device: " + Build.DEVICE );
		Logger.info("[PLATFORM] display: " + Build.DISPLAY );
		Logger.info("[PLATFORM]   model: " + Build.MODEL );
		Logger.info("[PLATFORM]      id: " + Build.ID );
		Logger.info("[PLATFORM]   manuf: " + Build.MANUFACTURER );
		Logger.info("[PLATFORM] product: " + Build.PRODUCT );

		Logger.info("[GameMain] platform: '"+ platformName + "'");
		Logger.info("[GameMain] device  : '"+ buildDisplay + "'");
		
		nativeSetPlatformInfo(platformName, Build.VERSION.RELEASE, Build.DEVICE, deviceManuf, deviceUID);
	}
	
	/**
	 * Reads the local notification map first and the remote one only when there is no local map.
	 * The extra is removed from the intent before conversion, so a later onStart does not send it
	 * again. Sends native {"data":[{"key":k,"value":v},...]} together with the remote flag.
	 */
	protected void setNativeNotificationCustomData() {
		Logger.info("[GameMain] updateNotificationCustomData");
		
		HashMap<String,String> custom_data = (HashMap<String,String>)mCountry.getIntent().getSerializableExtra(Globals.LOCAL_NOTIFY_CUSTOM_DATA);
		boolean is_remote = false;
		if (custom_data == null) {
			custom_data = (HashMap<String,String>)mCountry.getIntent().getSerializableExtra(Globals.REMOTE_NOTIFY_CUSTOM_DATA);
			if (custom_data != null) {
				is_remote = true;
			}
		}
		
		if (custom_data != null && !custom_data.isEmpty()) {
			if (is_remote) {
				mCountry.getIntent().removeExtra(Globals.REMOTE_NOTIFY_CUSTOM_DATA);
				Logger.info("[GameMain] geintent remote notification received");
			}
			else {
				mCountry.getIntent().removeExtra(Globals.LOCAL_NOTIFY_CUSTOM_DATA);
				Logger.info("[GameMain] geintent locale notification received");
			} 
			
			// Each entry is removed from the map once added to the array. A JSONException returns
			// early, after the extra has already left the intent, and then native is not called.
			Iterator<Map.Entry<String, String>> iter = custom_data.entrySet().iterator();
			
			JSONObject obj_json = new JSONObject();
			JSONArray obj_array_data = new JSONArray();
			
			try {
				obj_json.put("data", obj_array_data);
			} catch (JSONException e) {
				Logger.info("[GameMain] JSONException: " + e.toString());
				return;
			}

			while(iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				Logger.info("[GameMain] data custom key: " + entry.getKey());
				Logger.info("[GameMain] data custom value: " + entry.getValue());
				try {
					JSONObject obj_set = new JSONObject();
					obj_array_data.put(obj_set);
					obj_set.put("key", entry.getKey());
					obj_set.put("value", entry.getValue());
				}
				catch(JSONException e) {
					Logger.info("[GameMain] JSONException: " + e.toString());
					return;
				}
				
				iter.remove();
			}
			
			nativeSetNotificationCustomData(obj_json.toString(), is_remote);
		}
	}
	
	/**
	 * Forwards to native, which decides by service name.
	 */
	public boolean isAdvertisingServiceAvailable(String serv_name) {
		return(nativeIsAdvertisingServiceAvailable(serv_name));
	}

	/**
	 * A null or empty native answer is logged and becomes "", so callers never get null.
	 */
	public String getAdvestingKeys(String serv_name, String key_name) {
		String res = nativeGetAdvestingKeys(serv_name, key_name);		
		
		if (res == null || res.length() == 0) {
			Logger.error("[GameMain] getAdvestingKeys: Failed to get nativeGetAdvestingKeys for " + serv_name + " " + key_name);	
			return "";
		}
		
		Logger.verbose("[GameMain] getAdvestingKeys result: " + res + " for " + serv_name + " " + key_name);
		
		return res;
	}

	/**
	 * Uses the same native lookup as getAdvestingKeys; null and empty both count as absent.
	 */
	public boolean isExistsAdvestingKeys(String serv_name, String key_name) {
		String res = nativeGetAdvestingKeys(serv_name, key_name);		
		return (res != null && res.length() != 0);
	}

	/**
	 * Down, up, cancel and move send every pointer; secondary pointer down and up send only the
	 * pointer that changed. Y is flipped to a bottom-left origin, e.g. with height 800 a touch at
	 * y = 0 becomes 799. Unknown actions are logged and return false.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		 int pointerCount = event.getPointerCount();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// true starts a fresh gesture; a secondary pointer down passes false so the points
			// already held are kept.
			nativeMotionDown(true);
		}
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			nativeMotionUp();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			 nativeMotionMove();
		} else {
			if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
				nativeMotionDown(false);
				int index = event.getActionIndex();
				nativeMotionAppendPoint(event.getPointerId(index), event.getX(index), mGLView.getHeight() - event.getY(index) - 1);
				nativeMotionSend();
				return true;
			}
			if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
				nativeMotionUp();
				int index = event.getActionIndex();
				nativeMotionAppendPoint(event.getPointerId(index), event.getX(index), mGLView.getHeight() - event.getY(index) - 1);
				nativeMotionSend();
				return true;
			}
			Logger.error("unknown MotionEvent: " + event.toString());
			return false;
			
		}
		for(int i = 0; i < pointerCount; ++i) {
			nativeMotionAppendPoint(event.getPointerId(i), event.getX(i), mGLView.getHeight() - event.getY(i) - 1);
		}
		
		nativeMotionSend();

		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			Logger.info("cancel MotionEvent: " + event.toString());
		}
        return true;
	}
	
	public void setSkipTerminate(boolean value) {
		nativeSetSkipTerminate(value);
	}

	/**
	 * Losing focus sleeps sound and stops the timer, which halts rendering. Regaining it wakes
	 * sound only when the screen is unlocked, and restarts the timer. Both branches need
	 * sound_manager from init().
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
			if (!sound_manager.checkLockedScreen()) {
				Logger.info("[GameMain] sound manager: setSleepMode(false)");
				sound_manager.setSleepMode(false);
			}

        	
			if (timerHandler != null) {
				timerHandler.start();
			}

		} else {

			Logger.info("[GameMain] sound manager: setSleepMode(true)");
			sound_manager.setSleepMode(true);
			
			if (timerHandler != null) {
				timerHandler.stop();
			}
	    } 
		
    }
	
	/**
	 * Creates a new timer for each surface, starts purchases and push notifications, holds a
	 * dim-screen wake lock, and runs GL setup at the view's current size.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.info("[GameMain] surfaceCreated");
        // Create the timer
        Logger.info("[GameMain] start timer");
        timerHandler = new TimerHandler(this);

		if (inapp_purchase!=null)
		{
			Logger.info("[GameMain] start payment system");
			inapp_purchase.onUiCreated();
			inapp_purchase.start();
		}
        if (timerHandler != null) {
        	Logger.info("[GameMain] start timer");
        	timerHandler.start();
        	
        }
        
        mCountry.InitializePushNotifications();

		PowerManager powerManager = (PowerManager) mCountry.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "WAKE_LOG_TAG");
		wakeLock.acquire();
        
        onGLInit(mGLView.getWidth(), mGLView.getHeight());
    }
	
	/**
	 * Undoes surfaceCreated: drops the timer, stops purchases, releases the wake lock; native GL
	 * deinit is left to onGLDeinit.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		Logger.info("[GameMain] onSurfaceDestroyed");
        if (timerHandler != null) {
        	Logger.info("[GameMain] reset timer");
        	timerHandler.reset();
        	timerHandler = null;
        }
        
		if (inapp_purchase!=null)
		{
			Logger.info("[GameMain] stop payment system");
			inapp_purchase.stop();
		}

        if (wakeLock != null) {
        	wakeLock.release();
        	wakeLock = null;
        }
    }

	/**
	 * One runnable is shared by all ticks; the buffers are swapped only when native reports that
	 * the frame changed.
	 */
	final Runnable timerRunnable = new Runnable() {
		
		public void run() {
			boolean needRedraw = nativeGLRender();
			
			if (needRedraw) {	
				mGLView.swap();
			}
		}
	};
	
	/**
	 * Ticks are skipped until the view reports it is ready, so no frame is drawn before the GL
	 * context exists.
	 */
	@Override
	public void onTimerFire() {
		if (mGLView != null && mGLView.isReady()) {
			mGLView.runWithContext(timerRunnable);
		}
	}

	/**
	 * Sends fresh memory figures before asking native to update from them.
	 */
	@Override
	public void onUpdateMemoryFire() {
		Logger.info("[GameMain] updateMemoryInfo instance=0x" + this);
	
		setNativeMemoryInfo();
		nativeUpdateMemoryInfo();
	}

	/**
	 * Reads the JVM proxy properties and sends "host:port", or just the host when no port is set.
	 * Nothing is sent when no host is set, so a proxy passed earlier is not cleared here.
	 */
	protected void checkDeviceProxy() {
		try {
			String host = System.getProperty("http.proxyHost");
			String port = System.getProperty("http.proxyPort");

			if (host != null) {
				String deviceProxy = host;
				if (port != null) {
					deviceProxy += (":" + port);
				}
				
				setDeviceProxy(deviceProxy);
			}
		}
		catch (SecurityException ex) {
			Logger.info("[ACity checkDeviceProxy] error getting proxy: " + ex.getMessage());
		}
	}
	
	/**
	 * Does nothing when there is no instance or no view, so the runnable can be dropped silently.
	 */
	public static void runWithContext(Runnable r) {
		GameMain inst = instance();
		
		if (inst != null && inst.mGLView != null) {
			inst.mGLView.runWithContext(r);
		}
		
	}


}

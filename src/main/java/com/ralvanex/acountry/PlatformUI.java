/*
 * Bridges the game's native layer to Android services. The game calls the public methods to read
 * device identifiers, local time, disk space and network state, to open URLs, video and help
 * windows, and to show a hidden single-line edit box that captures soft-keyboard text. Results and
 * events go back to native code through the native callbacks. init must run after construction,
 * because it creates the reachability and head-tracking helpers and starts the background
 * advertising-id fetch. The edit box, its lock and hide flags, and the single editor id 1 are
 * shared by showKeyboard, hideKeyboard, setText and the TextWatcher methods. The lifecycle methods
 * forward to the optional advertising and head-tracking helpers.
 */
package com.ralvanex.acountry;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.LoginFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.AdX.tag.AdXConnect;
import com.adjust.sdk.Adjust;
import com.amazon.headtracking.HeadTrackingEvent;
import com.ralvanex.acountry.advertising.Advertising;
import com.ralvanex.acountry.advertising.AdvertisingIdClient;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.odinmobile.android.ODIN;

/**
 * Implements TextWatcher so that edits in the hidden edit box reach native code, and implements
 * the head-tracking and video listener interfaces so that those events are forwarded as well.
 */
public class PlatformUI implements TextWatcher, AmazonHeadTracking.IReceiveHeadTrackingDataListener, IVideoCallbacks {
    private ACountry mActivity;
    /**
     * Created by the first showKeyboard call and then reused; hideKeyboard only makes it invisible
     * and never removes it.
     */
    private EditTextBackEvent mEditBox;
    /**
     * While true, afterTextChanged sends nothing to native code. It is set around showKeyboard's
     * setup and around setText, so text changes made by this class are not echoed back.
     */
    private boolean mLockText = false;
    /**
     * Read when showKeyboard builds the length filter and when afterTextChanged trims text;
     * afterTextChanged treats 0 as no limit.
     */
    private int mMaxLen;
    private Reachability reachabilityManager;

    /**
     * Empty until the background fetch stores a value; it is read and written only through
     * synchronized accessors because that fetch runs on its own thread.
     */
    private String mAdvertisingId = "";
    private boolean mIsPendingGetAdvertisingId = false;

    private Advertising advertising = null;

    private GameMain game = null;
    private AmazonHeadTracking headTracking = null;

    /**
     * Non-null only while a video view is attached, so it also serves as the "video open" flag.
     */
    private VideoPlayerView mVideo;

    /**
     * Only stores references; the helpers are created later by init.
     */
    public PlatformUI(ACountry context, GameMain _game) {
        mActivity = context;
        mMaxLen = 0;
        game = _game;
    }

    /**
     * Must run before getNetworkReachability is used, since reachabilityManager is null until
     * then. The getAdvertisingId call only starts the fetch early, and its return value is
     * ignored.
     */
    public void init() {
        reachabilityManager = new Reachability(mActivity);
        headTracking = new AmazonHeadTracking(mActivity, this);
        getAdvertisingId();
    }

    @Override
    public void onReceiveHeadTrackingData(HeadTrackingEvent event) {
        // Passes the three head-position coordinates from the event straight to native code.
        nativeOnHeadTrackingData(event.x_mm, event.y_mm, event.z_mm);
    }

    boolean openHtmlHelpWindow(String path, HashMap<String, String> params) {
        return mActivity.openHtmlHelpWindow(path, params);
    }

    @Override
    public void onVideoEnded() {
        // Native code is told only when a player was actually open, so a second end or close event
        // for the same video is not reported.
        if(closeVideoPlayer()){
            nativeOnVideoEnded(true);
        }
    }  
    @Override
    public void onVideoClosed() {
        if(closeVideoPlayer()){
            nativeOnVideoEnded(false);
        }
    }
        

    /**
     * Restores the music volume, detaches the view from its parent and clears mVideo. Returns true
     * only when a player was open.
     */
    boolean closeVideoPlayer() {
        boolean closed = false;
        if(mVideo != null) {
            game.getSoundManager().restoreMusicVolume();
            ViewGroup vg = (ViewGroup)(mVideo.getParent());
            vg.removeView(mVideo);
            mVideo = null;
            closed = true;
        }
        return closed;
    }

    /**
     * Adds a full-screen VideoPlayerView over the activity content. While a player is already
     * open, the new path is ignored and true is still returned.
     */
    boolean openVideoPlayerDlg(String path) {
        if (mVideo == null) {
            mVideo = new VideoPlayerView(mActivity, path, this);
            RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);           
            mActivity.addContentView(mVideo, lparams);
        }
        return true;
    }     

    boolean openHtmlSupportWindow(String wallet) {
        return mActivity.openHtmlSupportWindow(wallet);
    }
    
    public int getNetworkReachability() {
        return reachabilityManager.getNetworkReachability();
    }

    public String generateUUID() {
        String uuid = UUID.randomUUID().toString();
        Logger.info("[platform] generateUUID: '" + uuid + "'");
        return uuid;
    }

    public String getODIN1() {
        String odin1 = ODIN.getODIN1(mActivity);
        Logger.verbose("[platform] ODIN1: '" + odin1 + "'");
        return odin1;
    }

    /**
     * null and the values "000000000000000", "0" and "unknown" all become "", and any other value
     * is returned unchanged, so callers only need to test for an empty string.
     */
    protected String convertValidUD(String UD) {
        if(UD == null)
        {
            UD = "";
        }
        else if(UD.equals("000000000000000") || UD.equals("0") || UD.equals("unknown"))
        {
            UD = "";
        }
        return UD;
    }


    /**
     * The "k" pattern gives hours 1 to 24, so at 00:30 this returns 24 rather than 0, and at 13:05
     * it returns 13.
     */
    public int getLocalHour() {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("k"); // hour in day (1-24)
        String formattedTime = sdf.format(now);

        Logger.error("debug formattedTime: " + formattedTime);
        return Integer.parseInt(formattedTime);
    }

    /**
     * Minutes are unpadded, from 0 to 59, so at 09:05 this returns 5.
     */
    public int getLocalMinute() {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("m"); // minute in hour
        String formattedTime = sdf.format(now);

        Logger.error("debug formattedTime: " + formattedTime);
        return Integer.parseInt(formattedTime);
    }

    /**
     * Returns "" when READ_PHONE_STATE is not granted, when the telephony service is missing, or
     * when the lookup throws. The result then passes through convertValidUD.
     */
    public String getAndroidIMEI() {
        String androidIMEI = "";
        if (mActivity.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) mActivity
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    androidIMEI = telephonyManager.getDeviceId();
                    if(androidIMEI != null)
                    {
                        Logger.verbose("[platform] androidIMEI: '" + androidIMEI + "'");
                    }
                }
            } catch (Exception ex) {
                Logger.error("[platform] androidIMEI error: " + ex);
            }
        }
        return convertValidUD(androidIMEI);
    }
    
    /**
     * Any exception leaves the id as "", and the value read is normalised by convertValidUD.
     */
    public String getAndroidID() {
        String androidId = "";
        try {
            androidId = Settings.System.getString(mActivity.getContentResolver(), Settings.System.ANDROID_ID); 
            Logger.verbose("[platform] androidID: '" + androidId + "'");
        } catch (Exception ex) {
            Logger.error("[platform] androidID error: " + ex);
        }
        return convertValidUD(androidId);
    }

    /**
     * Reads Build.SERIAL by reflection, and only on API level GINGERBREAD or later. Because the
     * field is static, the argument passed to get is ignored. Any failure, including a null value
     * reaching toString, is caught and leaves "".
     */
    public String getAndroidSerial() {
        String strSerial = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                Class<?> c = Class.forName("android.os.Build");
                Field field = c.getDeclaredField("SERIAL");
                if (field != null) {
                    if (!field.isAccessible()) {
                        field.setAccessible(true);
                    }
                    strSerial = (field.get(Build.class)).toString();
                    Logger.verbose("[platform] androidSerial: '" + strSerial + "'");
                }
            }
        } catch (Exception ex) {
            Logger.error("[platform] androidSerial error: " + ex);
        }
        return convertValidUD(strSerial);
    }
    
    /**
     * Removes the colon separators, so six colon-separated pairs become one twelve-character
     * string. Returns "" when the wifi service, the connection info or the address is missing, or
     * on any exception. Unlike the other identifier getters, this one does not pass through
     * convertValidUD.
     */
    public String getMacAddressForWifi(){
        String macAddr = "";
        try {
            WifiManager wifiMan = (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
            if(wifiMan != null) {
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                if(wifiInf != null) {
                    macAddr = wifiInf.getMacAddress();
                    if(macAddr != null) {
                        macAddr = macAddr.replaceAll(":", "");
                    } else {
                        macAddr = "";
                    }
                }
            }        
        } catch (Exception ex) {
            Logger.error("[platform] getMacAddressForWifi error: " + ex);
        }
        return macAddr;
    }

    private synchronized void set_isPending_GetAdvertisingId(boolean pIsPendingGetAdvertisingId) {
        mIsPendingGetAdvertisingId = pIsPendingGetAdvertisingId;
    }

    private synchronized boolean get_isPending_GetAdvertisingId() {
        return mIsPendingGetAdvertisingId;
    }

    /**
     * No new thread is started while the pending flag reports a fetch in progress. The thread sets
     * that flag itself and clears it when done, whether or not the lookup succeeded.
     */
    private void requestAdvertisingId()
    {
        if(!get_isPending_GetAdvertisingId())
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    set_isPending_GetAdvertisingId(true);
                    try {
                        AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
                        // If the lookup fails, the cached value stays empty, so the next
                        // getAdvertisingId call starts a new fetch.
                        setAdvertisingId_value(adInfo.getId());
                    } catch (Exception e) {
                        Logger.error("[platform] can't retrieve android advertising_id: " + e.getMessage());
                    }
                    Logger.info("[platform] android advertising_id: " + getAdvertisingId_value());
                    set_isPending_GetAdvertisingId(false);
                }
            }).start();
        }
    }

    private synchronized void setAdvertisingId_value(String pAdvertisingId) {
        mAdvertisingId = pAdvertisingId;
    }

    private synchronized String getAdvertisingId_value() {
        return mAdvertisingId;
    }

    private synchronized boolean isEmpty_AdvertisingId_value() {
        return (mAdvertisingId.length() == 0);
    }

    /**
     * Never blocks. On API levels below GINGERBREAD it returns "". While no id is cached, it
     * starts a background fetch and returns "", so callers must ask again later to get the stored
     * id.
     */
    public String getAdvertisingId()
    {
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
        {
            Logger.error(String.format("[platform] android.os.Build.VERSION.SDK_INT(%s) < GINGERBREAD(%s), advertising id not available.", android.os.Build.VERSION.SDK_INT, Build.VERSION_CODES.GINGERBREAD));
            return "";
        }

        if(isEmpty_AdvertisingId_value())
        {
            Logger.info("[platform] request advertising_id...");
            requestAdvertisingId();
            return "";
        }

        return getAdvertisingId_value();
    }

    /**
     * Cuts the installer package name to its first 32 characters. A null from the package manager
     * is returned as is, and an exception yields "".
     */
    public String getAppStoreName() {
        String installer_package_name;
        try {
            installer_package_name = mActivity.getPackageManager().getInstallerPackageName(mActivity.getPackageName());
            // crop result
            int maxLen = 32;
            if ((installer_package_name != null) && (installer_package_name.length() > maxLen)) {
                installer_package_name = installer_package_name.substring(0, maxLen);
            }
        } catch (Exception ex) {
            Logger.error("[platform] getAppStoreName exception: " + ex.toString());
            installer_package_name = "";
        }

        return installer_package_name;
    }
    
    /**
     * Returns false only for a null URL; any other URL returns true, even when parsing or the
     * tracking calls throw. If the URL has a non-empty ADXID query parameter, a DeepLinkLaunch
     * event is sent before the URI is passed to Adjust.
     */
    public boolean handleOpenUrl(String url) {
        if (url == null)
        	return false;
        try {
            Uri uri = Uri.parse(url);

            String adxid = uri.getQueryParameter("ADXID");
            if (adxid != null && adxid.length() > 0) {
                AdXConnect.getAdXConnectEventInstance(mActivity.getApplicationContext(), "DeepLinkLaunch", adxid, "");
                Logger.info("[platform] ADX DeepLinkLaunch adxid: " + adxid);
            }

            Adjust.appWillOpenUrl(uri);

        } catch (Exception ex) {
            Logger.error("[PlatformUI] handleOpenUrl exception: " + ex.toString());
        }
		return true;
    }

    /**
     * Starts an ACTION_VIEW intent for the URL. Every non-null URL returns true, even when
     * starting the activity throws and the exception is only logged.
     */
    public boolean openUrl(String url) {
        if(url == null)
            return false;

        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mActivity.startActivity(i);
            Logger.info("[platform] openUrl: " + url);
        } catch (Exception ex) {
            Logger.error("[PlatformUI] openUrl exception: " + ex.toString());
        }
		return true;
    }

    /**
     * Joins the stored referral parameters as key=value pairs separated by semicolons, in the
     * map's iteration order; for example, {a=1, b=2} gives "a=1;b=2". It then clears the stored
     * parameters, so a second call returns "".
     */
    public String getInstallReferrer() {
        String result = "";
        Logger.info("[platform] getInstallReferrer");

        Map<String, String> installReferrer = InstallReceiver.retrieveReferralParams(mActivity);
        if ((installReferrer != null) && (!installReferrer.isEmpty())) {
            for (Map.Entry<String, String> entry : installReferrer.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                if (result.length() != 0) {
                    result = result + ";" + key + "=" + value;
                } else {
                    result = key + "=" + value;
                }
            }
            // clear stored persistent parameters
            InstallReceiver.clearReferralParams(mActivity);
            Logger.info("[platform] refferer cleared");
        } else {
            Logger.error("[platform] installReferrer is empty");
        }
        Logger.info("[platform] getInstallReferrer result [" + result + "]");
        return result;
    }

    public void blockDeviceSleep(boolean block) {
    }

    /**
     * The Advertising helper is created once and reused, but start runs on every call, so new
     * flags also reach an existing helper.
     */
    public void startADSMgr(long flags) {
        if( advertising == null){
            advertising = new Advertising(mActivity, game);
        }
        advertising.start(flags);
    }

    /**
     * Returns false when startADSMgr has not run, after destroy, or when doAction throws.
     */
    public boolean doADSAction(String provider, String action, HashMap<String, String> param) {
        boolean ret_value = false;
        if(advertising != null){
            try {
                ret_value = advertising.doAction(provider, action, param);
            } catch (Exception ex) {
                Logger.error("[platform] doADSAction exception: " + ex.toString());
            }
        }
        return ret_value;
    }

    public void onStart() {
        if(advertising != null){
            // Passes the fixed editor id to the advertising helper.
            advertising.onStart(mEditorID);
        }  
    }
    
    public void onStop() {
        if(advertising != null){
            advertising.onStop();
        }  
    }
    
    /**
     * Because onVideoClosed runs here, a pause closes any open video and reports it to native code
     * as not played to the end.
     */
    public void onPause() {
        if (headTracking != null) {
            headTracking.onPause();
        }
        if (advertising != null){
            advertising.onPause();
        }
        onVideoClosed();
    }
    
    public void onResume() {
        if (headTracking != null) {
            headTracking.onResume();
        }
        if (advertising != null){
            advertising.onResume();
        }
    }
    
    /**
     * Clearing the reference means a later startADSMgr builds a fresh helper.
     */
    public void destroy() {
        if (advertising != null){
            advertising.onDestroy();
            advertising = null;
        }
    }

    /**
     * The only editor id. showKeyboard returns it, and every native editor callback receives it.
     */
    static final long mEditorID = 1;
    /**
     * Sets up and focuses the hidden edit box for one input session, then asks the IME to show.
     * Call setMaxLen first, because the length filter is built here from the current limit.
     */
    public long showKeyboard(String hint, int keyboard_input_mode) {
        Logger.info("[PLATFORM UI] showKeyboard hint: '" + hint + "' mode:" + keyboard_input_mode);
        mLockText = true;
        if (mEditBox == null) {
            mEditBox = new EditTextBackEvent(mActivity);
            // A 1x1 pixel view can hold focus and receive IME input while taking almost no screen
            // space.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1, 1);
            mActivity.addContentView(mEditBox, lp);
        }
        mEditBox.setSingleLine(true);

        // Modes are tested in the order mail, alfa_numeric, numeric. A mode with several of these
        // bits takes the first branch that matches; for example, 0x0006 takes the alfa_numeric
        // branch.
        if ((milk_keyboard_input_masks.milk_keyboard_input_mail.value() & keyboard_input_mode) == milk_keyboard_input_masks.milk_keyboard_input_mail.value()) {
            Logger.info("[PLATFORM UI] showKeyboard mode: mail");
            mEditBox.setFilters(new InputFilter[]{
                    new LoginFilter.UsernameFilterGeneric(), new InputFilter.LengthFilter(mMaxLen)});
            mEditBox.setInputType(InputType.TYPE_CLASS_TEXT);

        } else if ((milk_keyboard_input_masks.milk_keyboard_input_alfa_numeric.value() & keyboard_input_mode) == milk_keyboard_input_masks.milk_keyboard_input_alfa_numeric.value()) {
            Logger.info("[PLATFORM UI] showKeyboard mode: alfa_numeric");
            /*
             * Define a new filter class to filter the alphanumeric text input.
             */
            class TextFilterAlfaNumeric implements InputFilter {

                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                           int dend) {

                    // One bad character rejects the whole inserted chunk, so typing or pasting
                    // "ab-1" inserts nothing. Returning null keeps the source as typed.
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            }

            mEditBox.setFilters(new InputFilter[]{new TextFilterAlfaNumeric(), new InputFilter.LengthFilter(mMaxLen)});
            mEditBox.setInputType(InputType.TYPE_CLASS_TEXT);

        } else if ((milk_keyboard_input_masks.milk_keyboard_input_numeric.value() & keyboard_input_mode) == milk_keyboard_input_masks.milk_keyboard_input_numeric.value()) {
            Logger.info("[PLATFORM UI] showKeyboard mode: numeric");
            /*
             * Define a new filter class to filter the numeric text input.
             */
            class TextFilterNumeric implements InputFilter {

                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                           int dend) {

                    // As in the alphanumeric filter, a chunk such as "12a" is rejected whole,
                    // because one of its characters is not a digit.
                    for (int i = start; i < end; i++) {
                        if (!Character.isDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            }
            mEditBox.setFilters(new InputFilter[]{new TextFilterNumeric(), new InputFilter.LengthFilter(mMaxLen)});
            mEditBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            Logger.info("[PLATFORM UI] showKeyboard mode: any");
            mEditBox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLen)});
            mEditBox.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // Runs after the mode branches, so the password flag replaces the input type but keeps the
        // chosen filters. For example, mode 0x000C gives a digit-only filter on a text password
        // keyboard.
        if ((milk_keyboard_input_masks.milk_keyboard_input_password.value() & keyboard_input_mode) == milk_keyboard_input_masks.milk_keyboard_input_password.value()) {
            Logger.info("[PLATFORM UI] showKeyboard mode: password");
            mEditBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // Removing the watcher first keeps it registered only once when showKeyboard is called
        // repeatedly on the same box.
        mEditBox.removeTextChangedListener(this);
        mEditBox.addTextChangedListener(this);
        mEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done or Search reports the Enter press and then the keyboard hide. The flag is
                // set first so that hideKeyboard does not report the hide a second time. Returning
                // false leaves the default action handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    Logger.info("[PLATFORM UI] nativeOnSoftKeyboardHide call");
                    nativeOnEditorEnterPressed(mEditorID);
                    mSoftKeyboardHideCalled = true;
                    nativeOnSoftKeyboardHide(mEditorID);
                }
                return false;
            }
        });
        mEditBox.setOnEditTextImeBackListener(new EditTextImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                Logger.info("[PLATFORM UI] onImeBack, calling nativeOnSoftKeyboardHide");
                // The back key closes the IME itself, so the hide is reported here and marked as
                // sent.
                mSoftKeyboardHideCalled = true;
                nativeOnSoftKeyboardHide(mEditorID);
            }
        });
        mEditBox.setVisibility(View.VISIBLE);
        // Clearing the hint first stops a hint from an earlier session carrying over when this
        // call passes null or "".
        mEditBox.setHint(null);
        if ((hint != null) && (hint.length() != 0)) {
            mEditBox.setHint(hint);
        }
        mEditBox.setFocusable(true);
        mEditBox.requestFocus();

        // Show keyboard
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mEditBox, InputMethodManager.SHOW_FORCED);
        }
        // Unlocking only after setup means that the filter, input-type and hint changes above are
        // not forwarded as text edits. Resetting the hide flag lets this session report its own
        // hide exactly once.
        mLockText = false;
        mSoftKeyboardHideCalled = false;
        return mEditorID;
    }

    /**
     * Hides the IME using the focused view's window token and forces the soft input hidden. Native
     * code gets a hide callback only if a focused view was found and no hide was sent yet in this
     * session. The box is made invisible even when the IME manager or the focused view is missing.
     */
    public void hideKeyboard(long editID) {
        if (mEditBox != null) {
            Logger.info("[PLATFORM UI] hideKeyboard enter...");
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                Logger.info("[PLATFORM UI] hideKeyboard imm: " + imm.toString());
                View activeView = mActivity.getWindow().getCurrentFocus();
                if (activeView != null) {
                    Logger.info("[PLATFORM UI] hideKeyboard activeView: " + activeView.toString());
                    imm.hideSoftInputFromWindow(activeView.getApplicationWindowToken(), 0);
                    mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    if (!mSoftKeyboardHideCalled) {
                        mSoftKeyboardHideCalled = true;
                        nativeOnSoftKeyboardHide(mEditorID);
                    }
                }
            }

            mEditBox.setVisibility(View.INVISIBLE);
        }
    }

    public void setMaxLen(int maxLen) {
        mMaxLen = maxLen;
    }

    /**
     * Locks the watcher so that this programmatic text is not sent back to native code, and moves
     * the cursor to the end; for example, setting "abc" leaves the cursor at 3.
     */
    public void setText(String input) {
        if (mEditBox != null) {
            mLockText = true;
            mEditBox.setText(input);
            mEditBox.setSelection(mEditBox.getText().length());
            mLockText = false;
        }
    }

    public boolean setSilentPushMode(boolean notificationSilent) {
        // Stores 1 for silent and 0 otherwise, and returns the result of the shared-preferences
        // write.
        return mActivity.getSharedPrefs().setInt(Globals.APPLICATION_SETTINGS_KEY, Globals.APPLICATION_SETTINGS_SILENT_PUSH_MODE_KEY, notificationSilent ? 1 : 0);
    }

    /**
     * Free space is the number of available blocks times the block size; for example, 1000 blocks
     * of 4096 bytes give 4096000. Both values are held as longs before multiplying, so large
     * volumes stay within range. Any exception gives 0.
     */
    public long getFreeDiskSpaceInBytes(boolean in_cache) {
        long result = 0L;
        try {
            StatFs stat;
            if (in_cache) {
                stat = new StatFs(game.getAppActiveDir().getCacheDirectory());
            } else {
                stat = new StatFs(game.getAppActiveDir().getDocumentDirectory());
            }
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            result = availableBlocks * blockSize;
        } catch (Exception ex) {
            Logger.fatal("[PLATFORM UI] getFreeDiskSpaceInBytes exception!: " + ex.getMessage());
        }
        return result;
    }

    //----------------------
    // native methods
    private native void nativeOnEditorEnterPressed(long editorId);

    private native void nativeOnEditorTextChange(long editorId, String text);

    private native void nativeOnSoftKeyboardHide(long editorId);

    private native void nativeOnHeadTrackingData(float x, float y, float z);

    private native void nativeOnVideoEnded(boolean played_till_end);

    //--------------------------- TextWatcher implementation
    @Override
    public void afterTextChanged(Editable s) {
        // makeCurrent on the game view runs on every change, locked or not. When unlocked, text
        // longer than a positive mMaxLen is trimmed before it is forwarded; for example, a limit
        // of 5 turns "abcdefg" into "abcde".
        game.getCountryView().makeCurrent();
        if (!mLockText) {
            String text = s.toString();
            if (mMaxLen > 0) {
                if (text.length() > mMaxLen) {
                    text = text.substring(0, mMaxLen);
                }
            }
            nativeOnEditorTextChange(mEditorID, text);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Only makeCurrent runs here; the text is forwarded once, from afterTextChanged.
        game.getCountryView().makeCurrent();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Set once the hide callback has been sent for the current keyboard session, and reset at the
     * end of showKeyboard. The editor-action, IME-back and hideKeyboard paths all share it.
     */
    private boolean mSoftKeyboardHideCalled = false;

    //-------------------------- Events from AmazonHeadTracking Wrapper
    public boolean isHeadTreackingAvailable() {
        // False before init, and false when the helper reports that head tracking is not
        // available.
        return headTracking != null && headTracking.isAvailable();
    }


    /**
     * Bit flags that are combined with OR into the mode passed to showKeyboard, where each flag is
     * tested by masking. Undefined (0) on its own selects the "any" branch.
     */
    public enum milk_keyboard_input_masks {
        milk_keyboard_input_undefined(0x0000),
        milk_keyboard_input_mail(0x0001),
        milk_keyboard_input_alfa_numeric(0x0002),
        milk_keyboard_input_numeric(0x0004),
        milk_keyboard_input_password(0x0008),
        milk_keyboard_input_show_text(0x0010);

        private int value;

        public int value() {
            return this.value;
        }

        milk_keyboard_input_masks(int value) {
            this.value = value;
        }
    }

    /**
     * This and the screen-metric methods below pass their arguments unchanged to the game and
     * return its result.
     */
    public double getInches(int widthPixels, int heightPixels, double xdpi, double ydpi) {
        return game.getInches(widthPixels, heightPixels, xdpi, ydpi);
    }

    public double getScale(int widthPixels, int heightPixels, double inches, int theme) {
        return game.getScale(widthPixels, heightPixels, inches, theme);
    }

    public int getTheme(int widthPixels, int heightPixels, double inches) {
        return game.getTheme(widthPixels, heightPixels, inches);
    }

    public void ShowParadigmError(String error) {
        game.ShowParadigmError(error);
    }

}

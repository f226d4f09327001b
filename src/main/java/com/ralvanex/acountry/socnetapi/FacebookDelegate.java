/*
 * Bridges the game activity to the Facebook SDK for login, permission checks, web dialogs and
 * reading Facebook launch links. onCreate sets up the SDK, the login callback and the trackers,
 * and onActivityResult must pass results into that callback so a login can finish. login and the
 * request methods store one LoginListener, which the callback or loginImpl notifies once and then
 * clears. onStart reads the launch intent into static state: the target URL, a landing request map
 * read later through getSocialRequest, and a reward command saved to preferences. The static
 * lastLoginState keeps the last login outcome, and loginImpl replays it until resetLastLoginState
 * is called.
 */
package com.ralvanex.acountry.socnetapi;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.Preferences;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FacebookDelegate {

	/**
	 * Package-visible static list holding only "user_friends". isReadPermissionsGranted and
	 * requestReadPermissions use it, while loginImpl uses the per-instance listPermissionsRead.
	 */
	final static List<String> listReadPermissions = new ArrayList<String>();
	private final static List<String> listPublishPermissions = new ArrayList<String>();

	private final static String PREF_KEY_LINKS = "links";
	private final static String PREF_KEY_COMMAND = "command";

	/**
	 * Rebuilt by updateReadPermissions and used when loginImpl starts a read-permission login; it
	 * can hold more entries than listReadPermissions.
	 */
	private List<String>	listPermissionsRead = new ArrayList<String>();

	private final static String LOGIN = "oauth";
	private final static String REDIRECT_URI = "fbconnect://success";
	private final static String TOKEN = "access_token";
	
	/**
	 * Static, so a request parsed in onStart is shared by every instance until getSocialRequest
	 * clears it. It is only cleared when a new request is recognised, so older entries stay when a
	 * later URI matches nothing.
	 */
	private final static HashMap<String, String> landingRequest = new HashMap<String, String>();

	private static String DIALOG_BASE_URL = "https://m.facebook.com/dialog/";

	private static String targetUrl = "";
	private ProfileTracker profileTracker;
	private AccessTokenTracker accessTokenTracker;
	
	static {
		listPublishPermissions.add("publish_actions");
		listReadPermissions.add("user_friends");
	}

	public interface LoginListener {
		void onComplete();
		void onCancel();
		void onError(int p_code);
	}

	private String appID = null;

	private final Object lock = new Object();
	private boolean needWaitLogin = false;
	private boolean needPublishPermissionsAtLogin = false;
	
	/**
	 * Target, method name and arguments stored by setCallback for a single reflective call in
	 * callCallback.
	 */
	private Object object = null;
	private String methodName = "";
	private Object[] arguments = null;

	private ACountry country = null;
	private LoginListener loginListener = null;

	private CallbackManager callbackManager;
	
	public FacebookDelegate( ACountry act ) {
		country = act;
	}

	enum LoginState {
		SUCCESS,
		CANCEL,
		ERROR,
		UNDEFINED
	}

	/**
	 * Set by the login callback and read by loginImpl. While it is ERROR or CANCEL and no token
	 * exists, login reports that outcome again without starting a new login.
	 */
	static LoginState lastLoginState = LoginState.UNDEFINED;
	public static void resetLastLoginState(){
		lastLoginState = LoginState.UNDEFINED;
	}
	
	/**
	 * Rebuilds the list from scratch so repeated calls never duplicate entries; dev_server adds
	 * "user_location" after "user_friends".
	 */
	public void updateReadPermissions(boolean dev_server){
		listPermissionsRead.clear();
		listPermissionsRead.add("user_friends");
	    if (dev_server)
	    	listPermissionsRead.add("user_location");
	}
	
	/**
	 * True only for a live, unexpired token that holds every publish permission in the list; rv
	 * stays false if the list were empty, so an empty list counts as not granted.
	 */
	boolean isPublishPermissionsGranted(){
		boolean rv = false;
		
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken==null||accessToken.isExpired())
			return rv;
		
		for (String p_perm : listPublishPermissions){
			if (!accessToken.getPermissions().contains(p_perm))
				return false;
			else
				rv = true; 
		}
		
		return rv;
	}
	
	boolean isReadPermissionsGranted(){
		boolean rv = false;
		
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		
		if (accessToken == null || accessToken.isExpired())
			return rv;
		
		for (String r_perm : listReadPermissions){
			if (!accessToken.getPermissions().contains(r_perm))
				return false;
			else
				rv = true; 
		}
		
		return rv;
	}
	
	/**
	 * Unlike isLogged, this also rejects an expired token.
	 */
	boolean isAccessTokenValid(){
		
		boolean rv = false;
		
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if ( accessToken == null || accessToken.isExpired())
			return rv;
		else
			rv = true;
		
		return rv;
	}
	
	/**
	 * Must run before onActivityResult or onDestroy, which use callbackManager and the trackers
	 * created here.
	 */
	private void setUpCallbacks(){
		callbackManager = CallbackManager.Factory.create();

		LoginManager loginManager = LoginManager.getInstance();
				
		loginManager.registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						lastLoginState = LoginState.SUCCESS;
						Profile.fetchProfileForCurrentAccessToken();
						
						// Both branches take the same steps: a valid token completes the listener,
						// otherwise the result is downgraded to CANCEL. In each path the listener
						// is set to null after one notification so it never fires twice.
						if (needPublishPermissionsAtLogin){
							if (isAccessTokenValid()){
								Logger.info("[FacebookDelegate] Login success");
								if (loginListener != null) {
									loginListener.onComplete();
									loginListener = null;
								}
							} else {
								lastLoginState = LoginState.CANCEL;
								Logger.info("[FacebookDelegate] Login cancel: token is invalid");
								if (loginListener != null) {
									loginListener.onCancel();
									loginListener = null;
								}
							}
								
						} else {
						
							if (isAccessTokenValid()){
								Logger.info("[FacebookDelegate] Login success");
								if (loginListener != null) {
									loginListener.onComplete();
									loginListener = null;
								}
							} else {
								lastLoginState = LoginState.CANCEL;
								Logger.info("[FacebookDelegate] Login cancel: token is invalid");
								if (loginListener != null) {
									loginListener.onCancel();
									loginListener = null;
								}
							}
						}
					}

					@Override
					public void onError(FacebookException exception) {
						lastLoginState = LoginState.ERROR;
						// Clearing the current token makes loginImpl take its no-token path next
						// time, where the stored ERROR is reported again.
						AccessToken.setCurrentAccessToken(null);
						Logger.info("[FacebookDelegate] Login error: " + exception.getLocalizedMessage());
						if (loginListener != null) {
							loginListener.onError(-4);
							loginListener = null;
						}
					}

					@Override
					public void onCancel() {
						lastLoginState = LoginState.CANCEL;
						AccessToken.setCurrentAccessToken(null);
						Logger.info("[FacebookDelegate] Login cancel");
						if (loginListener != null) {
							loginListener.onCancel();
							loginListener = null;
						}
					}
				});
				
	        // In this SDK a tracker starts tracking when it is created, so these run until
	        // onDestroy stops them.
	        profileTracker = new ProfileTracker() {
	            @Override
	            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
	                String old_profile = "non";
	                String current_profile = "non";
	                if ( oldProfile != null )
	                	old_profile = oldProfile.toString();
	                if ( currentProfile != null )
	                	current_profile = currentProfile.toString();
	                
	                Logger.info("[FacebookDelegate] onCurrentProfileChanged oldProfile="+old_profile+" currentProfile="+current_profile);
	            }
	        };
	        
	        accessTokenTracker = new AccessTokenTracker() {
	        	@Override
	        	protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
	        		// Each token change fetches the profile again, so profileTracker logs the new
	        		// profile.
	        		Profile.fetchProfileForCurrentAccessToken();
	        	}
	        };
	}
	
	public void setCallback( Object obj, String methodN, Object... args ){
		object = obj;
		methodName = methodN;
		arguments = args;
	}
	
	/**
	 * Resolves the method with getDeclaredMethod on the object's runtime class, using the runtime
	 * class of each argument as a parameter type. Only a method declared in that class with
	 * exactly those types is found, so one with primitive or supertype parameters is not matched.
	 * Failures are printed, not thrown.
	 */
	private void callCallback(){

		if ( !(object == null || arguments == null || TextUtils.isEmpty(methodName)) ) {

			Class<?> c = object.getClass();
			Method method = null;

			if ( c != null ) {
				try {
					Class<?>[] arg_types = new Class[arguments.length];
					int index = 0;
					for( Object arg : arguments ){
						arg_types[index++] = arg.getClass();
					}

					method = c.getDeclaredMethod(methodName, arg_types);

				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			}

			if ( method != null ) {
				try {
					// The name is cleared before invoking, and object and arguments afterwards, so
					// one setCallback leads to at most one call.
					methodName = "";
					method.invoke( object, arguments );
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}

			object 	= null;
			arguments = null;
		}
	}

	private boolean getNeedWaitLogin() {
		// The flag is read and written under lock because LoginImplAsyncTask polls it from a
		// background thread.
		synchronized(lock){
			return needWaitLogin;
		}
	}

	private void setNeedWaitLogin( boolean wait ) {
		synchronized(lock){
			needWaitLogin = wait;
		}
	}

	public void setAppID( String id, boolean isDevelopmentServer ) {
		Logger.info("[FACEBOOK DELEGATE] setAppID: " + id + ", changed: " + isDevelopmentServer);
		
		// Only a new or changed id does anything. Passing null stores null and leaves the SDK's id
		// as it is.
		if ( ( appID == null ) || !appID.equals(id) ) {
			Logger.info("[FACEBOOK DELEGATE] setAppID: update app id");
			appID = id;
		    if ( appID != null )
		    {
		    	// On the development server the current session is logged out before the SDK gets
		    	// the new id.
		    	if ( isDevelopmentServer ) {
		    		LoginManager loginManager = LoginManager.getInstance(); 
					loginManager.logOut();
		    	}
		    	FacebookSdk.setApplicationId(appID);
		    }
		}
	}

	public void requestPublishPermissions( final LoginListener loginListener ) {
		Logger.info("[FACEBOOK DELEGATE] requestPublishPermissions");
		country.setSkipTerminate(true);
		final LoginManager loginManager = LoginManager.getInstance(); 
		this.loginListener = loginListener;
		// Nothing in this class sets this back to false, so later logins through loginImpl keep
		// asking for publish permissions.
		needPublishPermissionsAtLogin = true;
		loginManager.logInWithPublishPermissions( country, listPublishPermissions);
	}

	public void requestReadPermissions( final LoginListener loginListener ) {
		Logger.info("[FACEBOOK DELEGATE] requestReadPermission");
		country.setSkipTerminate(true);
		final LoginManager loginManager = LoginManager.getInstance();
		this.loginListener = loginListener;
		loginManager.logInWithReadPermissions( country, listReadPermissions);
	}

	public void onCreate(Bundle savedInstanceState) {
		// The SDK is initialised before any other Facebook call made by this class.
		FacebookSdk.sdkInitialize(country.getApplicationContext());
		FacebookSdk.addLoggingBehavior( LoggingBehavior.INCLUDE_ACCESS_TOKENS );
		
		Logger.info("[FacebookDelegate] create delegate");

		updateReadPermissions(false);

		setUpCallbacks();
	}

	public void onDestroy() {

		
		accessTokenTracker.stopTracking();
		profileTracker.stopTracking();
	}
	
	public void onResume() {
	}

	public void onPause() {
	}

	public void onStart() {
		try {
			Logger.info("[FACEBOOK DELEGATE] activity intent: " + country.getIntent().toString());
			
			Bundle bundle = country.getIntent().getExtras();
			
			if ( bundle != null){
				Logger.info("[FACEBOOK DELEGATE] activity intent extras: " + bundle.toString());
			}
			// An App Link target takes precedence; the raw intent data is only used when there is
			// none.
			Uri targetUri = AppLinks.getTargetUrlFromInboundIntent( country, country.getIntent() );
			if ( targetUri != null) {
				targetUrl = targetUri.toString();
				Logger.info("[FACEBOOK DELEGATE] App Link Target URL: " + targetUrl);
				nativeRegisterExternLaunchNetworkFb();
			}

			if ( targetUri == null )
				targetUri = country.getIntent().getData();

			if ( targetUri != null ) {
				Logger.info("[FACEBOOK DELEGATE] targetUri: " + targetUri);
				
				String uri = targetUri.toString();
				// Only URIs containing "facebook" are parsed. The fragment, or failing that the
				// query, is only checked for null and logged; parameters are then read with
				// getQueryParameter, which looks at the query part of the URI alone.
				if ( uri.contains("facebook") ) {
					Logger.info("[FACEBOOK DELEGATE] targetUri contains identity string facebook");

					targetUrl = uri;

					String query = targetUri.getFragment();
					
					if ( query == null )
						query = targetUri.getQuery();
					
					if ( query != null ) {
						Logger.info("[FACEBOOK DELEGATE] targetUri query: " + query);
						
						Uri queryUri = targetUri;
						
						Logger.info("[FACEBOOK DELEGATE] targetUri query params: " + queryUri.toString());
						
						String fb_source = queryUri.getQueryParameter("fb_source");

						// Either a request_ids parameter or an fb_source containing "notification"
						// turns the landing request into the single action "show_personal".
						if ( (queryUri.getQueryParameter("request_ids") != null) || (fb_source != null && fb_source.contains("notification")) ) {
							landingRequest.clear();
							Logger.info("[FACEBOOK DELEGATE] targetUri request_ids is presents");
							landingRequest.put("action", "show_personal");
						} else {

							String action = queryUri.getQueryParameter("action");
							String sender = queryUri.getQueryParameter("sender");
	
							// Needs both action and sender; request and item_id are added only
							// when present.
							if ( (action != null) && (sender != null) ) {
								landingRequest.clear();
								landingRequest.put("action",action);
								landingRequest.put("sender",sender);
		
								String request = queryUri.getQueryParameter("request");
								if ( request != null )
									landingRequest.put("request", request);
		
								String item_id = queryUri.getQueryParameter("item_id");
								if ( item_id != null )
									landingRequest.put("item_id", item_id);
							}
							else {
								String reward = queryUri.getQueryParameter("reward");
								String rsig = queryUri.getQueryParameter("rsig");
								
								// The reward and its rsig are both needed; they are written as a
								// single-quoted JSON-like string under the links/command
								// preference key.
								if ( reward != null && rsig != null) {
									
									String json = 
											"{ 'reward': '" + escapeJsonValue(reward) + "', " +
												"'rsig': '" + escapeJsonValue(rsig) + "' }";
									
									Logger.info("[FACEBOOK DELEGATE] found reward: " + json);
									Preferences preferences = country.getSharedPrefs();
									
									if ( preferences != null ){
										preferences.setString(PREF_KEY_LINKS, PREF_KEY_COMMAND, json );
									}
								}
							}
							
						}
					}
					Logger.info("[FACEBOOK DELEGATE] landingRequest size: " + landingRequest.size());
				}
			}
			// This can register the external launch a second time in the same onStart, after the
			// App Link branch above.
			if (country.getIntent().getAction()!=null && country.getIntent().getAction().startsWith("com.facebook.application"))
			{
				nativeRegisterExternLaunchNetworkFb();
			}
		} catch ( Exception e ) {
			Logger.error("[FACEBOOK DELEGATE] onStart exception: " + e.getMessage());
		}
	}

	public void onStop() {
		Logger.info("[FACEBOOK DELEGATE] onStop");
	}

	private static String escapeJsonValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '\'' || c == '"' || c < 0x20) {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public void onActivityResult( ACountry country, int requestCode, int resultCode, Intent data ) {

		Logger.info("[FACEBOOK DELEGATE] onActivityResult...");
		
		// Returns true when the SDK handled the request code; this is what makes the login
		// callback in setUpCallbacks fire.
		boolean fbres = callbackManager.onActivityResult(requestCode, resultCode, data);
		
		if (data!=null){
			Logger.info("[FACEBOOK DELEGATE] onActivityResult fbres:"+fbres+" resultCode: "+resultCode+" data: "+data.toString());
		} else {
			Logger.info("[FACEBOOK DELEGATE] onActivityResult fbres:"+fbres+" resultCode: "+resultCode+" data: null");
		}

	}

	public void onSaveInstanceState(Bundle outState) {
		Logger.info("[FACEBOOK DELEGATE] onSaveInstanceState");
	}

	/**
	 * The listener is stored before any waiting so that loginImpl, run now or after the wait task,
	 * finds it.
	 */
	public void login(LoginListener listener, boolean isDevelopmentServer) {
		Logger.info("[FACEBOOK DELEGATE] login...");

		updateReadPermissions(isDevelopmentServer);
		
		loginListener = listener;

		if ( getNeedWaitLogin() ) {
			Logger.info("[FACEBOOK DELEGATE] wait login...");
			(new LoginImplAsyncTask()).execute();
		} else {
			loginImpl();
		}
	}

	public void logout()
	{
		Logger.info("[FACEBOOK DELEGATE] logout...");
		LoginManager loginManager = LoginManager.getInstance();
		loginManager.logOut();
	}

	/**
	 * Polls the flag up to 60 times, one second apart (about 60 seconds at most), then runs
	 * loginImpl on the UI thread whether the flag has cleared or not. An exception only ends the
	 * wait early.
	 */
	class LoginImplAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			long timeOutDelta = 60;

			try {
				while((getNeedWaitLogin()) && (timeOutDelta != 0)) {
					wait(1000);
					--timeOutDelta;
				}
			} catch (Exception e) {
				Logger.error("[FACEBOOK DELEGATE] exception on login wait task" + e.toString());
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			loginImpl();
		}
	}

	private void loginImpl(){
		
		if ( loginListener == null ) {
			Logger.info("[FACEBOOK DELEGATE] loginImpl... invalid listener");
		} else {
			
			// Any non-null token, even an expired one, counts as an open session and completes at
			// once.
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			
			if ( accessToken != null ) {
				Logger.info("[FACEBOOK DELEGATE] login... session is opened, use it");
				loginListener.onComplete();
				loginListener = null;
			} else {
			
				if ( lastLoginState == LoginState.ERROR ) {
					loginListener.onError(-4);
					loginListener = null;
				} else if (lastLoginState == LoginState.CANCEL ) {
					loginListener.onCancel();
					loginListener = null;
				} else {
					LoginManager loginManager = LoginManager.getInstance();
					// Called just before a new login is started, only on the path that starts one.
					nativeFBinPrefs();
					
					if ( needPublishPermissionsAtLogin )
						loginManager.logInWithPublishPermissions( country, listPublishPermissions);
					else
						loginManager.logInWithReadPermissions( country, listPermissionsRead);
				}
			}
		}
	}

	public boolean isLogged()
	{
		boolean result = false;
		 
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		result = ( accessToken != null );
		return result;
	}

	public HashMap<String, String> getSocialRequest( boolean clear ) {
		// Returns a shallow copy, so a caller can keep it after clear=true empties the shared map.
		HashMap<String, String> tmp = (HashMap<String, String>)landingRequest.clone();

		if ( clear )
			landingRequest.clear();

		return tmp;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public static String encodeUrl(Bundle parameters) {
		if (parameters == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String key : parameters.keySet()) {
			Object parameter = parameters.get(key);
			if (parameter instanceof String) {
				if (first) first = false; else sb.append("&");
				try {
					sb.append(URLEncoder.encode(key, "UTF-8") + "=" +
						URLEncoder.encode(parameters.getString(key), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					Logger.error("[FACEBOOK DELEGATE] UnsupportedEncodingException: " + e.toString());
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Adds its keys to the caller's Bundle, so the caller's parameters are changed. It does
	 * nothing and only logs when there is no current token.
	 */
	public void dialog( String action, Bundle parameters,
		final DialogInterface.OnCancelListener cancelListener,
		WebDialog.OnCompleteListener completeListener )
	{
		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		if (accessToken == null) {
			Logger.error("[FACEBOOK DELEGATE] dialog getActiveSession() is null!");
			return;
		}

		String endpoint = DIALOG_BASE_URL + action;
		parameters.putString("display", "touch");
		parameters.putString("redirect_uri", REDIRECT_URI);

		// The "oauth" action sends the user id as client_id with type user_agent; every other
		// action sends the app id.
		if (action.equals(LOGIN)) {
			parameters.putString("type", "user_agent");
			parameters.putString("client_id", accessToken.getUserId());
		} else {
			parameters.putString("app_id", accessToken.getApplicationId());
		}

		parameters.putString(TOKEN, accessToken.getToken());
		String url = endpoint + "?" + encodeUrl(parameters);

		// the full url carries the access token, so only the endpoint is logged
		Logger.debug("[FACEBOOK DELEGATE] dialog: url " + endpoint);

		WebDialog dialog = new WebDialog( country, url);

		dialog.setOnCompleteListener(completeListener);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();

	}

    public static void trackInstall( ACountry context, String appId ) {
    	
    	// Null or empty ids return at once; any other id is only logged.
    	if( (appId == null) || (appId.length() == 0) )
    		return;

    	Logger.info("[FACEBOOK DELEGATE] trackInstall with appId: " + appId + " does not implemented ");
    }

	native void nativeFBinPrefs();
	/**
	 * onStart calls this when an App Link target is found and when the intent action starts with
	 * com.facebook.application.
	 */
	native void nativeRegisterExternLaunchNetworkFb();
	native void nativeResetLastNetwork();
}

/*
 * Signs the player in to Google Play Games and Google+ through one shared GoogleApiClient, then
 * opens the leaderboard, achievement and settings screens, submits scores and sends friend-invite
 * requests. setup builds the client from a bit mask of requested clients. login checks that the
 * service is available and reads a persisted cancel flag, then either reports success at once or
 * starts or resumes a connection. The GoogleApiClient callbacks and onActivityResult then move a
 * small state machine (requested, connected and connecting masks) through connectNextClient,
 * resolveConnections, succeedSignIn or giveUp. A single pending login listener is fired at most
 * once per attempt and is cleared after it fires.
 */
package com.ralvanex.acountry.socnetapi;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.plus.Plus;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Globals;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.Preferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

public class GooglePlayServicesDelegate extends NetworkDelegate implements GoogleApiClient.ConnectionCallbacks,
           GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Static, so it is shared by every instance of this delegate; it holds at most the one
	 * "invite_response" entry that addSocialRequest writes.
	 */
	private static final HashMap<String, String> landingRequest = new HashMap<String, String>();
	GoogleApiClient     instanceGame = null;
    /**
     * Bit mask of CLIENT_GAMES and CLIENT_PLUS that setup records; connectNextClient compares it
     * with stateConnected to find the clients still pending.
     */
    int stateRequested = 0;
    /**
     * Bits of the requested clients already counted as connected; onConnectionSuspended and
     * startConnections reset it to zero, and killConnections clears single bits.
     */
    int stateConnected = 0;
    /**
     * The one client bit that the current connect attempt is for; onConnected ORs it into
     * stateConnected, and connectCurrentClient refuses to connect when it holds anything other
     * than CLIENT_GAMES or CLIENT_PLUS.
     */
    int stateConnecting = 0;
    boolean flagSignedIn = false;
    /**
     * Set only by resolutionLogin and cleared on success or cancel; while it is false, a
     * connection failure is reported at once instead of launching the resolution UI.
     */
    boolean flagUserInitiatedSignIn = false;
    /**
     * Blocks resolveConnections from launching a second resolution screen while one is still open;
     * the RC_RESOLVE branch of onActivityResult clears it.
     */
    boolean flagExpectingActivityResult = false;
    int attemptSignIn = 2;  // only try sign in twice if failed
    /**
     * The last failure from onConnectionFailed, kept so that a later resolutionLogin can resume
     * resolving it rather than connecting anew.
     */
    ConnectionResult  connectionResult = null;
    String invitationId;
    /**
     * The pending login callback; each path that fires it sets it to null, so the caller hears one
     * outcome per attempt.
     */
    GPSLoginListener listener;
    
    /**
     * Requests taken from the connection hint in onConnected; null means none were read, which is
     * what hasRequests tests.
     */
    ArrayList<GameRequest> mRequests;
        
    ACountry mActivity; 
    GameMain mGame;
    
    Preferences preferences;

    /**
     * Adapter handed in by the show and invite methods and read back in onActivityResult to report
     * that screen's outcome.
     */
    NetworkAdapter mAdapter;
    
    
    /**
     * Bit flags for setup and killConnections; CLIENT_ALL (0x03) asks for both clients.
     */
    public static final int CLIENT_NONE = 0x00;
    public static final int CLIENT_GAMES = 0x01;
    public static final int CLIENT_PLUS = 0x02;
    public static final int CLIENT_ALL = CLIENT_GAMES | CLIENT_PLUS;
    
	/**
	 * Request codes passed to startActivityForResult; onActivityResult dispatches on them, so each
	 * must stay distinct from RC_RESOLVE and SEND_REQUEST_CODE_INVITE_FRIEND.
	 */
	static final int SHOW_SETTING_ID = 8743;
	static final int SHOW_LEADERBOARDS_ID = 8744;
	static final int SHOW_ACHIEVMENTS_ID = 8745;
    
	/**
	 * Preference group and key under which the resolution flag is stored, so a user's cancel
	 * survives app restarts until logout, giveUp or setFlagLoginCancel(false) writes
	 * RESOLUTION_DEFAULT.
	 */
	private static final String KEY_GOOGLE_PLAY_SERVICES = "GooglePlayServices";
	private static final String VAL_RESOLUTION_FLAG = "ResolutionFlag";
	private static final int RESOLUTION_DEFAULT = 0;
	private static final int RESOLUTION_CANCEL = 1;
	
    static final int RC_RESOLVE = 1001;  // request code for launching the intent to resolve connection errors

    
    /**
     * Passed as the lifetime argument of the friend-invite send intent.
     */
    private static final int request_default_lifetime = 7;
    /**
     * Number of random characters appended to the sender id in an invite payload.
     */
    public static final int CLIENT_INVITE_REQ_DIGIT_SIGN_SIZE = 16;
	static final int SEND_REQUEST_CODE_INVITE_FRIEND = 10000;
    
    public boolean isConnectedPlus() {
    	// True only when the shared client exists, reports connected, and the PLUS bit is set in
    	// stateConnected; the non-short-circuit & still evaluates both operands.
    	return instanceGame != null && instanceGame.isConnected() & (stateConnected & CLIENT_PLUS) != 0;
    }
    
    public boolean isConnectedGames() {
    	// Same test as isConnectedPlus, but for the GAMES bit.
    	return instanceGame != null && instanceGame.isConnected() & (stateConnected & CLIENT_GAMES) != 0;
    }
    
    public GoogleApiClient getGoogleApiClient() {
    	return instanceGame;
    }

    @SuppressWarnings("unchecked")
	public HashMap<String, String> getSocialRequest(boolean doClear) {
		// Copies the map before the optional clear, so the caller keeps the entries even when
		// doClear empties the shared map.
		HashMap<String, String> tmp = (HashMap<String, String>) landingRequest.clone();
		Logger.info("[GooglePlayServicesDelegate] getSocialRequest called");
		if (doClear) landingRequest.clear();
		return tmp;
	}

    public void addSocialRequest(final String str) {
    	try {
    		Logger.info("[GooglePlayServicesDelegate] invite request "+str);
    		// Clearing first keeps a single pending invite; a new one replaces the old.
    		landingRequest.clear();
    		landingRequest.put("invite_response", str);
    	} catch (UnsupportedOperationException e) {
    		Logger.error("[GooglePlayServicesDelegate] unable to add landing request");
    	} 
    }
    
    public boolean hasRequests() {
    	return mRequests != null; 
    }
    
    public void clearRequests() {
    	mRequests = null; 
    }
    
    public GameMain getGameMain() {
    	return mGame;
    }
    
    public ArrayList<GameRequest> getRequests() {
        // Only logs when called while disconnected; it still returns mRequests, which may be null.
        if (!instanceGame.isConnected()) {
        	Logger.warn("Warning: getRequests() should only be called when signed in, "
                    + "that is, after getting onSignInSuceeded()");
        }
        return mRequests;
    }
    
    public GooglePlayServicesDelegate(ACountry activity, GameMain game) {
        super(activity);        
        mActivity = activity;
        mGame = game;
        preferences = new Preferences(activity);
        // Preferences must be initialised here because checkResolution and setResolution read and
        // write through it from the first login onward.
        preferences.init();
        Logger.info("[GooglePlayServicesDelegate] create delegate");
    }
    
    // Called when we are connected to the GoogleApiClient
    @Override
    public void onConnected(Bundle connectionHint) {
		Logger.info("[GooglePlayServices] client is connected: " + stateConnecting);
        // Update the state machine: the currently-being-processed client is connected
        stateConnected |= stateConnecting;
        // The invitation and game requests are read only during the GAMES connect step, and only
        // when the platform passed a hint bundle.
        if (instanceGame != null && stateConnecting == CLIENT_GAMES && connectionHint != null) {
        	Logger.info("[GooglePlayServices] connection hint provided. Checking for invite.");
            Invitation inv = (Invitation) connectionHint.getParcelable("invitation");
            if (inv != null && inv.getInvitationId() != null) {
                // retrieve and cache the invitation ID
            	Logger.info("[GooglePlayServices] connection hint has a room invite");
                invitationId = inv.getInvitationId();
                Logger.info("[GooglePlayServices] invitation ID: " + invitationId);
            }
            // The result replaces any earlier list; isEmpty is called on it directly, so this
            // relies on the call returning a non-null list.
            mRequests = Games.Requests.getGameRequestsFromBundle(connectionHint);
            if (!mRequests.isEmpty()) {
            	Logger.debug("onConnected: connection hint has " + mRequests.size() + " request(s)");	
            }
            
        }

        // determine if we're all connected:
        boolean connectedPlus = isConnectedPlus();
        // Continuing the example: stateConnected is 1, so isConnectedPlus is false and nothing
        // changes here.
        if (((stateRequested & CLIENT_GAMES) != 0) & connectedPlus) {
            stateConnected |= CLIENT_GAMES;
        }

        boolean connectedGames = isConnectedGames();
        // With the shared client connected and the GAMES bit set, PLUS is requested, so
        // stateConnected becomes 3; connectNextClient then finds no pending client and signs in
        // without a second connect.
        if (((stateRequested & CLIENT_PLUS) != 0) & connectedGames) {
            stateConnected |= CLIENT_PLUS;
        }

        // proceed to next client
        connectNextClient();
    }

    // Called when we are disconnected from the GoogleApiClient
    @Override
    public void onConnectionSuspended(int cause) {
    	Logger.info("[GooglePlayServices] onConnectionSuspended cause: " + cause);
        // Update the state machine: when we disconnect (even involuntarily), we effectively
        // disconnect from all the clients.
    	connectionResult = null;
    	// A suspension counts as losing every client, so the sign-in flag, cached invitation and
    	// connected mask are all reset before any reconnect.
    	flagSignedIn = false;
        invitationId = null;
    	stateConnected = 0;
    	// A login still waiting is failed here, since no onConnected will follow for it.
    	if(listener != null){
    		listener.onError(Globals.sqc_network_error_general_failure);
    		listener = null;
    	}
        if (instanceGame.isConnected()) {
            instanceGame.disconnect();
            Logger.info("[GooglePlaySrevices] disconnect");            
        }
    }

    // Called when the client tries to connect to the GoogleApiClient
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    	// Stored before the early return so that a later user-started login can resolve this same
    	// failure.
    	connectionResult = result;    	
    	Logger.info("[GooglePlayServices] connection is failed. Result: " + result);

        // if the user didn't initiate sign-in, fail right away
        if (!flagUserInitiatedSignIn) {
        	Logger.info("[GooglePlayServices] since user didn't initiate sign-in, failing now");
        	if(listener != null){
        		listener.onError(Globals.sqc_network_error_general_failure);
        		listener = null;
        	}
            return;
        }
        Logger.info("[GooglePlaySrevices] since user initiated sign-in, trying to resolve problem");
        resolveConnections();
    }

    public boolean isLogged(){
    	return flagSignedIn; 
    }
    
    public boolean isGooglePlayServicesAvailable(){
    	boolean isAvailable = false;
    	try {
    		// SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED and SERVICE_DISABLED count as
    		// unavailable; any other code, SERVICE_INVALID included, counts as available. If the
    		// check throws, the method returns false.
    		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
    		if (result == ConnectionResult.SERVICE_MISSING) {
    	    	Logger.info("[GooglePlaySrevices] isGooglePlayServicesAvailable not available: SERVICE_MISSING");
    	   	} else if (result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
    	    	Logger.info("[GooglePlaySrevices] isGooglePlayServicesAvailable not available: SERVICE_VERSION_UPDATE_REQUIRED");
    	   	} else if (result == ConnectionResult.SERVICE_DISABLED) {
    	    	Logger.info("[GooglePlaySrevices] isGooglePlayServicesAvailable not available: SERVICE_DISABLED");
    	    } else {
    	    	Logger.info("[GooglePlaySrevices] isGooglePlayServicesAvailable result: " + result);
    	    	isAvailable = true;
    	    }
    	} catch (Exception e) {
    		Logger.info("[GooglePlaySrevices] isGooglePlayServicesAvailable exception: " + e.getMessage());
    	}    	
    	
    	return isAvailable;
    }
    
    public boolean login(final LoginListener listener) {
		Logger.info("[GooglePlayServices] login...");
    	boolean launched = false;
    	try {
    		
    		// The caller's listener is wrapped so that errors reported later through this.listener
    		// also show the activity's error message.
    		this.listener = new GPSLoginListener(listener);    		
	    	if(!isGooglePlayServicesAvailable()){
	    		Logger.error("[GooglePlayServices] Google Play Services is not available");
	    		if (listener != null) {
		    		// Calls the caller's listener directly rather than the wrapper, so the
		    		// wrapper's error message is not shown on this path.
		    		listener.onError(Globals.sqc_network_error_service_unavailable);	    	
	    	    	this.listener = null;
	    	    }
	    	} else {
		    	// Already signed in with a working client: the listener is told at once and no
		    	// connection is started.
		    	if(isAuthorized()){    
		    		if (listener != null) {
			    		listener.onComplete();	    	
		    	    	this.listener = null;
		    	    }
		    		launched = true;
		    	} else if(!checkResolution(RESOLUTION_CANCEL)){
		    		// Returns before the outcome is known; the listener fires later from
		    		// succeedSignIn, giveUp, cancelLogin or a connection callback.
		    		resolutionLogin();
		        	launched = true;
		    	} else {
	    			Logger.info("[GooglePlayServices] flag 'cancel connection' is set");
	    			if(listener != null){
	    				listener.onError(Globals.sqc_network_error_login_disabled);
	    				this.listener = null;
	    			}
		    	}	    	 
	    	}
  	} catch(Exception ex) {
  		Logger.info("[GooglePlayServices] login exception " + ex.toString());
    	// Any exception during login leaves the delegate signed out and fails the pending
    	// listener.
    	flagSignedIn = false;
		if(listener != null){
			listener.onError(Globals.sqc_network_error_general_failure);
			this.listener = null;
		}
  	}
    	return launched;
	}
	
	boolean isAuthorized() {			
		boolean result = false;
		if (flagSignedIn) {
			Logger.info("[GooglePlayServices] flag 'signed in' is set");
			try {
			    // Used as a probe: if the player lookup throws, the signed-in flag was stale, so
			    // it is cleared and all connections are dropped.
			    Games.Players.getCurrentPlayer(instanceGame);
			    result = true;
			} catch(Exception ex) {
				Logger.info("[GooglePlayServices] authorize exception " + ex.toString());
				flagSignedIn = false;
				killConnections(CLIENT_ALL);
			}  
		}
    	return result;
	}

	void resolutionLogin(){
		try {
		    // Set before connecting so that a failure reaching onConnectionFailed goes on to
		    // resolution instead of failing silently.
		    flagUserInitiatedSignIn = true;
		    if (connectionResult != null) {
		        // We have a pending connection result from a previous failure, so start with that.
		        // give the user the chance to sign in again.
		    	Logger.info("[GooglePlayServices] continuing pending sign-in flow");
		        resolveConnections();
		    } else {
		        // We don't have a pending connection result, so start anew.
		    	Logger.info("[GooglePlaySrevices] starting new sign-in flow");
		        // setup must have built instanceGame before this point, since the connect path
		        // dereferences it; an exception here fails the listener.
		        startConnections();
		    }
		} catch(Exception ex) {
			Logger.info("[GooglePlayServices] native onResolution exception " + ex.toString());
			if(listener != null){
    			listener.onError(Globals.sqc_network_error_general_failure);
    			listener = null;
    		}
		}
	}
	
	void cancelLogin(){
    	Logger.info("[GooglePlayServices] cancelLogin");
    	connectionResult = null;
    	flagUserInitiatedSignIn = false;
    	// Persisting the cancel makes later login calls fail with login_disabled without showing
    	// UI, until the flag is reset.
    	setResolution(RESOLUTION_CANCEL);
    	killConnections(CLIENT_ALL);
		if(listener != null){
			listener.onError(NetworkAdapter.sqc_network_error_dialog_canceled);
			listener = null;
		}
	}
	
    public void setFlagLoginCancel(boolean isCancel){
    	// true stores RESOLUTION_CANCEL and false stores RESOLUTION_DEFAULT, so this also lifts
    	// the block that cancelLogin sets.
    	setResolution(isCancel ? RESOLUTION_CANCEL : RESOLUTION_DEFAULT);
    }
    
    public boolean getFlagLoginCancel(){
    	return checkResolution(RESOLUTION_CANCEL);
    }

    public boolean logout(boolean disconnectCompletely) {
    	Logger.info("[GooglePlayServices] logout");
		try {
			connectionResult = null;
	    	flagSignedIn = false;
	    	boolean signingOut = false;
			
	    	// Clears the default Plus account only when Plus was requested and the client is still
	    	// connected.
	    	if(instanceGame.isConnected() && (stateRequested & CLIENT_PLUS) != 0){
	        	Logger.info("[GooglePlayServices] logout: clearDefaultAccount");
	    		Plus.AccountApi.clearDefaultAccount(instanceGame);
	    	}
	    	
		    if(instanceGame.isConnected() && (stateRequested & CLIENT_GAMES) != 0){
		    	Logger.info("[GooglePlayServices] logout: signOut");
		    	// With disconnectCompletely, Games sign-out runs asynchronously and
		    	// SignOutCompleteListener disconnects afterwards; without it, killConnections
		    	// below disconnects at once.
		    	if(disconnectCompletely){
		    		Games.signOut(instanceGame).setResultCallback(new SignOutCompleteListener());
		    		signingOut = true;
		    	}
		    }
		    
		    // Skipped while the sign-out is pending, so the client is not disconnected before the
		    // sign-out result arrives.
		    if(!signingOut)
		    	killConnections(CLIENT_ALL);	    			    
		} catch(Exception ex) {
    		Logger.error("[GooglePlayServices] logout exception: name: " + ex.toString() 
    				+", msg: "+ ex.getMessage());
		}
		// Runs even after an exception, so logging out always lifts a stored cancel; the method
		// always returns true.
		setResolution(RESOLUTION_DEFAULT);   
    	return true;
    }

    class SignOutCompleteListener implements ResultCallback<Status> {
        @Override
        public void onResult(Status status) {
            // The client may already be disconnected by the time the result arrives, so disconnect
            // is called only when it is still connected.
            if (instanceGame.isConnected()) {
                instanceGame.disconnect();
            	Logger.info("[GooglePlaySrevices] onSignOutComplete");
            }
        }
    }

    public void onDestroy() {
    	flagSignedIn = false;
        killConnections(CLIENT_ALL);
    }
    
    /**
     * Each precondition failure is logged and returns false; on success the adapter is kept so
     * that a RECONNECT_REQUIRED result can notify it of the logout.
     */
    public boolean showSettings(NetworkAdapter adapter) {
    	boolean result = false;
    	if(instanceGame == null){
    		Logger.error("[GooglePlayServices] can't start settings intent: instanceGame is null.");    		
    	} else if(!instanceGame.isConnected()){
    		Logger.error("[GooglePlayServices] can't start settings intent: instanceGame not connected.");
		} else if(activity == null){
    		Logger.error("[GooglePlayServices] can't start settings intent: activity is null.");
		} else { 
			try {
				mAdapter = adapter;
				// The outcome arrives in onActivityResult under SHOW_SETTING_ID.
				activity.startActivityForResult(Games.getSettingsIntent(instanceGame),SHOW_SETTING_ID);
				result = true;
			} catch(Exception ex){
				Logger.error("[GooglePlayServices] failed showSettings: " + ex.getMessage());
			}
		}
    	return result;
    }
    
	public boolean showLeaderboards(NetworkAdapter adapter) {
		boolean result = false;
    	if(instanceGame == null){
    		Logger.error("[GooglePlayServices] can't start leaderboards intent: instanceGame is null.");    		
    	} else if(!instanceGame.isConnected()){
    		Logger.error("[GooglePlayServices] can't start leaderboards intent: instanceGame not connected.");
		} else if(activity == null){
    		Logger.error("[GooglePlayServices] can't start leaderboards intent: activity is null.");
		} else { 
			try {
				mAdapter = adapter;
				// The outcome arrives in onActivityResult under SHOW_LEADERBOARDS_ID.
				activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(instanceGame), 
						SHOW_LEADERBOARDS_ID);
				result = true;
			} catch(Exception ex){
				Logger.error("[GooglePlayServices] failed showLeaderboards: " + ex.getMessage());
			}
		}
    	return result;
    }
    
	public boolean showAchievments(NetworkAdapter adapter) {
		boolean result = false;
    	if(instanceGame == null){
    		Logger.error("[GooglePlayServices] can't start achievments intent: instanceGame is null.");    		
    	} else if(!instanceGame.isConnected()){
    		Logger.error("[GooglePlayServices] can't start achievments intent: instanceGame not connected.");
		} else if(activity == null){
    		Logger.error("[GooglePlayServices] can't start achievments intent: activity is null.");
		} else { 
			try {
				mAdapter = adapter;
				// The outcome arrives in onActivityResult under SHOW_ACHIEVMENTS_ID.
				activity.startActivityForResult(Games.Achievements.getAchievementsIntent(instanceGame), 
						SHOW_ACHIEVMENTS_ID);
				result = true;
			} catch(Exception ex){
				Logger.error("[GooglePlayServices] failed showAchievments: " + ex.getMessage());
			}
		}
    	return result;
    }
 
    public boolean inviteFriend(String friendSnsID, String msg, NetworkAdapter adapter) {
        return false;

    }

	public boolean showInviteFriends(String msg) {
		return false;
	}

    public boolean sendScore(String leaderboard_id, int val){
    	boolean result = false;
    	if(instanceGame == null){
    		Logger.error("[GooglePlayServices] sendScore error instanceGame is null");
    	} else if(!instanceGame.isConnected()){
    		Logger.error("[GooglePlayServices] sendScore error instanceGame not connected");
    	} else {
    		Logger.info("[GooglePlayServices] sendScore, category: " + leaderboard_id + "value: " + val);
    		// The submit call's result is not awaited, so true means the score was handed to the
    		// client, not that it was stored.
    		Games.Leaderboards.submitScore(instanceGame, leaderboard_id, val);
    		result = true;
    	}
    	return result;
    }
    
    public String randomString(int length){
    	// Builds a new generator on each call; a length below 1 throws IllegalArgumentException.
    	return new RandomString(length).nextString();
    }
    
    public final class RandomString {

        /**
         * 48 letters; each output character is drawn uniformly from this set.
         */
        private static final String symbols = "abcdefghijklmnopqrstuvwxyzABCDEFGJKLMNPRSTUVWXYZ";

        private final Random random = new SecureRandom();

        /**
         * Reused by every nextString call on the same instance; each call builds a new String from
         * it, so earlier results are not changed.
         */
        private final char[] buf;

        public RandomString(int length) {
            if (length < 1)
                throw new IllegalArgumentException("length < 1: " + length);
            buf = new char[length];
        }

        public String nextString() {
            for (int idx = 0; idx < buf.length; ++idx) 
                buf[idx] = symbols.charAt(random.nextInt(symbols.length()));
            return new String(buf);
        }
    }
    
    class SHA1CertFingerprint {
        private String fingerprint;
        public SHA1CertFingerprint() {
            fingerprint = getSHA1CertFingerprint();
        }
        public String toString() {
            return fingerprint;
        }
        String getSHA1CertFingerprint() {
            try {
                // Reads the app's signing certificates; zero or several signatures produce an
                // error string instead of a fingerprint.
                Signature[] sigs = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                if (sigs.length == 0) {
                    return "ERROR: NO SIGNATURE";
                } else if (sigs.length > 1) {
                    return "ERROR: MULTIPLE SIGNATURES";
                }
                // A SHA-1 digest is 20 bytes, so the result is 20 two-digit hex pairs joined by 19
                // colons, 59 characters in all.
                byte[] digest = MessageDigest.getInstance("SHA1").digest(sigs[0].toByteArray());
                StringBuilder hexString = new StringBuilder();
                for (int i = 0; i < digest.length; ++i) {
                    if (i > 0) {
                        hexString.append(":");
                    }
                    byteToString(hexString, digest[i]);
                }
                return hexString.toString();
            }
            catch (PackageManager.NameNotFoundException e) {
                return "(ERROR: package not found)";
            }
            catch (NoSuchAlgorithmException e) {
                return "(ERROR: SHA1 algorithm not found)";
            }
        }

        void byteToString(StringBuilder sb, byte b) {
            // Java bytes are signed; adding 256 maps -1 to 255, which gives hi 15 and lo 15 and so
            // "FF", while 10 gives "0A".
            int unsigned = b;
            if (unsigned < 0) unsigned += 256;

            int hi = unsigned / 16;
            int lo = unsigned % 16;
            final String digits = "0123456789ABCDEF";
            sb.append(digits.substring(hi, hi + 1));
            sb.append(digits.substring(lo, lo + 1));
        }        
    }
    
    class GPSLoginListener implements NetworkDelegate.LoginListener {
		LoginListener m_listener;
		
		GPSLoginListener(LoginListener ll){
			m_listener = ll;
		}
		
		@Override
		public void onComplete() {
			if (m_listener != null)
				m_listener.onComplete();
		}

		@Override
		public void onError(int err) {
			// The error message is shown before the caller is notified, even when no caller
			// listener was given.
			mActivity.showGPSErrorMessage();
			if (m_listener != null)
				m_listener.onError(err);
		}		
	} 
    
    public boolean showInviteFriends(String userIdFrom, String msg, NetworkAdapter adapter) {
    	
    	mAdapter = adapter;
    	try {
    		// Requires the GAMES bit in stateConnected, not just a connected client; otherwise it
    		// logs and returns false.
    		if(isConnectedGames()){
    			Logger.info("[GooglePlayServices] inviteFriend, max payload size: " + 
    							Games.Requests.getMaxPayloadSize(getGoogleApiClient()));
    			// The 16 random characters are appended to the sender's user id and sent as the request
    			// payload, encoded with the platform default charset.
    			String digit_sign = randomString(CLIENT_INVITE_REQ_DIGIT_SIGN_SIZE);
    			Logger.info("INVITE_FRIEND digit_sign " + digit_sign);
    			int reqLifetime = GooglePlayServicesDelegate.request_default_lifetime;
    			// The request is sent as TYPE_WISH with the app icon as its image; the result
    			// comes back in onActivityResult under SEND_REQUEST_CODE_INVITE_FRIEND.
    			Intent intent = Games.Requests.getSendIntent(getGoogleApiClient(), GameRequest.TYPE_WISH, 
											(userIdFrom+digit_sign).getBytes(), reqLifetime, 
	                                        BitmapFactory.decodeResource(activity.getResources(),GameConfig.getAppIconId()), 
	                                        msg);
		        Logger.info(String.format("[GooglePlayServices] inviteFriend, start request with params: userId(%s), message(%s), lifetime(%s)", 
		        		userIdFrom, msg, reqLifetime));
		        activity.startActivityForResult(intent, SEND_REQUEST_CODE_INVITE_FRIEND);
		        return true;
    		} else {
	    		Logger.error("[GooglePlayServices] can't create start request for invite friend");    			
    		}
    	} catch (Exception ex) {
    		Logger.error("[GooglePlayServices] failed inviteFriend: " + ex.getMessage());
    	}
		return false;
    }
    
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    	Logger.info("[GooglePlayServices] onActivityResult: requestCode:"+requestCode+" responseCode:"+responseCode);
    	if (requestCode == SHOW_SETTING_ID || requestCode == SHOW_LEADERBOARDS_ID || requestCode == SHOW_ACHIEVMENTS_ID) {
    		// Only RECONNECT_REQUIRED is handled for these screens: the client is logged out, the
    		// cancel flag is stored and the adapter is told; other results are ignored.
    		if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
    			
    				logout(false);
    				setResolution(RESOLUTION_CANCEL);
    				if(mAdapter != null){
        				mAdapter.nativeNotifyLogout();
        				mAdapter = null;
        			}
    	        
    		}
        } else if (requestCode == RC_RESOLVE) {
            // We're coming back from an activity that was launched to resolve a connection
            // problem. For example, the sign-in UI.
        	flagExpectingActivityResult = false;
        	
        	// RESULT_OK connects again when the client is down, and otherwise completes sign-in at
        	// once, since no onConnected will come for an existing connection.
        	if (responseCode == Activity.RESULT_OK) {
                // Ready to try to connect again.
            	Logger.info("[GooglePlayServices] activity result: responseCode == RESULT_OK. Connecting...");
                if (!instanceGame.isConnected()) {
	                connectCurrentClient();
	            } else {
	            	succeedSignIn();
	            }
            } else if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                // The user signed out.
            	Logger.info("[GooglePlaySrevices] activity result: responseCode == RESULT_RECONNECT_REQUIRED. Reconnecting...");                    
                // The current client is reconnected without using a sign-in attempt.
                connectCurrentClient();
            } else if (responseCode == GamesActivityResultCodes.RESULT_SIGN_IN_FAILED &&
                    attemptSignIn != 0) {
                // The user failed to resolve the problem. If there are remaining attempts,
                // use one of them to try again.
                attemptSignIn--;
            	Logger.info("[GooglePlaySrevices] activity result: responseCode == RESULT_SIGN_IN_FAILED. Reconnecting...");  
                Logger.info("[GooglePlaySrevices] remaining attempts - " + attemptSignIn); 
                // attemptSignIn starts at 2 and nothing in this class restores it, so once two
                // failed resolutions have used it up, a further RESULT_SIGN_IN_FAILED falls
                // through to giveUp.
                connectCurrentClient(); // retry the connection
            } else if (responseCode == Activity.RESULT_CANCELED) {
                // Just give up.
            	Logger.info("[GooglePlayServices] activity result: responseCode == RESULT_CANCELED. Disconnecting...");	 
            	// A user cancel stores RESOLUTION_CANCEL, so later login calls fail at once rather
            	// than showing the sign-in UI again.
            	cancelLogin();
            } else {
                // Something else... just give up.
            	Logger.info("[GooglePlayServices] activity result: responseCode == " + responseCode + ". Giving up...");
            	giveUp();
            }
                                   
        } else if(requestCode == SEND_REQUEST_CODE_INVITE_FRIEND){
        	Logger.info("[GooglePlayServices] activity result: requestCode == SEND_REQUEST_CODE");
        	if(mAdapter != null){
	        	// RECONNECT_REQUIRED gets the same logout-and-notify handling as the Games screens
	        	// above.
	        	if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED){
	        		logout(false);
	        		setResolution(RESOLUTION_CANCEL);
	        		if(mAdapter != null){
	    				mAdapter.nativeNotifyLogout();
	    				mAdapter = null;
	    			}
	        	} else if (responseCode == 10002 ||
	        			responseCode == 10003 ||
	        			responseCode == 10004 ||
	        			responseCode == 10005 ||
						responseCode == 10006 ||
	        			responseCode == 10007 ||
						responseCode == 10008 ){
					// Any response code from 10002 through 10008 is reported to the adapter as a
					// social-network error.
					mAdapter.onShowInviteFriendError(NetworkAdapter.sqc_network_error_socnet_error);
				} else if (responseCode == Activity.RESULT_CANCELED){
					mAdapter.onShowInviteFriendError(NetworkAdapter.sqc_network_error_dialog_canceled);
				}else {
	        	    Logger.info("[GooglePlayServices] inviteFriendComplete...");
					// Any other response counts as a sent invite; the cast requires the stored
					// adapter to be a GooglePlayServicesAdapter.
					GooglePlayServicesAdapter gpsa =  (GooglePlayServicesAdapter) mAdapter;
					if (gpsa != null) gpsa.updateOutboundRequestCounts();	        	        	
	        	}
            } else {
            	Logger.error("[GooglePlayServices] showInviteFriends mAdapter is null ");
            }        	
        }
    }

    public void setup(int clientsToUse) {
    	Logger.info("[GooglePlayServices] setting up clients: " + clientsToUse);
        // Replaces the requested mask; the connected mask is left as it is until startConnections
        // resets it.
        stateRequested = clientsToUse;
        
        Vector<String> scopesVector = new Vector<String>();
        if ((stateRequested & CLIENT_GAMES) != 0) {
        	scopesVector.add(Scopes.GAMES);
        }
        if ((stateRequested & CLIENT_PLUS) != 0) {
        	scopesVector.add(Scopes.PLUS_LOGIN);
        }
        
        String[] scopesClients = new String[scopesVector.size()];
        scopesVector.copyInto(scopesClients);

        // This delegate serves as both the connection and the failure callback, so onConnected and
        // onConnectionFailed receive this client's events.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity, this, this);
        
        if ((stateRequested & CLIENT_GAMES) != 0) {
        	builder.addApi(Games.API);
        	builder.addScope(Games.SCOPE_GAMES);	
        	Logger.info("[GooglePlayServices] creating Games Client");
        }

        if ((stateRequested & CLIENT_PLUS) != 0) {
        	builder.addApi(Plus.API);
        	builder.addScope(Plus.SCOPE_PLUS_LOGIN);
        	builder.addScope(Plus.SCOPE_PLUS_PROFILE);
        	Logger.info("[GooglePlayServices] creating Games Plus Client");
        }
        // One client carries every requested API, so the GAMES and PLUS steps of the state machine
        // connect the same object.
        instanceGame = builder.build();
    }

    boolean checkResolution(int expected){
    	// Reads RESOLUTION_DEFAULT when nothing has been stored yet, so a fresh install is never
    	// treated as cancelled.
    	int saved_flag = preferences.getInt(KEY_GOOGLE_PLAY_SERVICES, VAL_RESOLUTION_FLAG, RESOLUTION_DEFAULT);
    	return saved_flag == expected;
    }
    
    void setResolution(int resolution){
    	Logger.info("[GooglePlayServices] setResolution: " + resolution);
    	preferences.setInt(KEY_GOOGLE_PLAY_SERVICES, 
	        			VAL_RESOLUTION_FLAG, resolution);
    }

    interface ResolutionListener{
		void onResolution();
		void onCanceled();
	}
    
    void startConnections() {
    	// start by connecting the current client in stateRequested
        stateConnected = 0; // just to make sure
        invitationId = null;
        connectNextClient();
    }

    void resolveConnections() {
        // Try to resolve the connection failure by using the pending resolution.
    	Logger.info("[GooglePlayServices] trying to resolve connection result: " + connectionResult);
        if (flagExpectingActivityResult) {
        	Logger.info("[GooglePlaySrevices] we're already expecting the result of a previous resolution");
            return;
        }
        
        // Only a result that has a resolution can open the resolution UI; a missing or
        // unresolvable result ends in giveUp.
        if (connectionResult != null && connectionResult.hasResolution()) {
        	Logger.info("[GooglePlayServices] result has resolution.");
            try { 
                // Set before launching, so that a failure arriving while the screen is open is not
                // resolved a second time.
                flagExpectingActivityResult = true;
                connectionResult.startResolutionForResult(activity, RC_RESOLVE);
            } catch (IntentSender.SendIntentException e) {
            	Logger.info("[GooglePlayServices] caught SendIntentException");
                // The intent was canceled before it was sent. Attempt to connect again
                // to get an updated ConnectionResult (which could also be a failure).
                connectCurrentClient();
            }
        } else {
            // not resolvable... so report an error
        	Logger.info("[GooglePlayServices] result has no resolution. Giving up");
            giveUp();
        }
    }

    void killConnections(int whichClients) {
    	Logger.info("[GooglePlayServices] killConnections");
    	if(instanceGame == null){
    		Logger.info("[GooglePlayServices] disconnecting instanceGame == null");
    	} else if ((whichClients & CLIENT_GAMES) != 0 && instanceGame != null && instanceGame.isConnected()) {
        	stateConnected &= ~CLIENT_GAMES;
            instanceGame.disconnect();
            Logger.info("[GooglePlayServices] disconnecting GamesClient");
        }
    	
    	if(instanceGame == null){
    		Logger.info("[GooglePlayServices] disconnecting instancePlus == null");
    	} else if ((whichClients & CLIENT_PLUS) != 0 && instanceGame != null && instanceGame.isConnected()) {
        	stateConnected &= ~CLIENT_PLUS;
            instanceGame.disconnect();
            Logger.info("[GooglePlaySrevices] disconnecting PlusClient");
        }        
    }
    
    void connectNextClient() {
        // do we already have all the clients we need?
    	int pendingClients = stateRequested & ~stateConnected;
    	if (pendingClients == 0) {
    		Logger.info("[GooglePlayServices] all clients now connected. Sign-in successful");
    		// yes, all done
    		succeedSignIn();
    		return;
       	}

       	// no, we need to connect to the next pending client
    	if ((pendingClients & CLIENT_GAMES) != 0 && instanceGame != null) {            
    		stateConnecting = CLIENT_GAMES;
            Logger.info("[GooglePlayServices] connecting GamesClient");
        } else if ((pendingClients & CLIENT_PLUS) != 0 && instanceGame != null) {            
        	stateConnecting = CLIENT_PLUS;
            Logger.info("[GooglePlayServices] connecting PlusClient");            
        } else {
        	Logger.error("[GooglePlayServices] Not all clients connected");
        	// Reached only when instanceGame is null; the pending listener is not notified on this
        	// path.
        	return;
        }
    	connectCurrentClient();
    }
    
    void succeedSignIn() {
    	Logger.info("[GooglePlayServices] requested clients connected. Sign-in succeeded");
    	flagSignedIn = true;
        // Clearing the user-initiated flag makes failures after sign-in report at once instead of
        // opening resolution UI.
        flagUserInitiatedSignIn = false;
    	if(listener != null){
        	listener.onComplete();
        	listener = null;
    	}
    }

    void connectCurrentClient() {
    	// make sure we are not already connected to the current client
        if (stateConnecting != CLIENT_GAMES && stateConnecting != CLIENT_PLUS) {
        	Logger.error("[GooglePlayServices] skip connect, unknown connecting state");
            return;
        }
        // Nothing is started when the client is already connected, so no onConnected follows from
        // this call.
        if(!instanceGame.isConnected()){
        	instanceGame.connect();
        	Logger.info("[GooglePlayServices] connection started");
        } else {
        	Logger.info("[GooglePlayServices] skip connect, already connected");
        }
    }
    
    void giveUp() {
    	Logger.info("[GooglePlayServices] give up on connection");
        // The signing-certificate fingerprint is logged whenever sign-in is abandoned.
        SHA1CertFingerprint sha1cert = new SHA1CertFingerprint();
        Logger.info("[GooglePlaySrevices] SHA1 cert fingerprint: " + sha1cert.toString());
        // Resetting to default keeps this failure from blocking a later login, unlike a user
        // cancel.
        setResolution(RESOLUTION_DEFAULT);
         // give up on this one, then.
        if (connectionResult != null) {
            killConnections(CLIENT_ALL);
            connectionResult = null;
        }
    	if(listener != null){
    		// SERVICE_INVALID is reported as service_unavailable; every other state is reported as
    		// a general failure.
    		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity)
                    == ConnectionResult.SERVICE_INVALID) {
                listener.onError(Globals.sqc_network_error_service_unavailable);
            } else {
                listener.onError(Globals.sqc_network_error_general_failure);
            }
        	listener = null;
    	}
    }
}

/*
 * Base class for social-network adapters, which holds the login session (profile, access token,
 * packed auth params, game info, friends list) and passes each network result to native game code
 * over JNI. Subclasses implement login, logout, friends, wall posts and the like, then report back
 * through the protected onXxx hooks. Each hook logs, then hands a Runnable to
 * GameMain.runWithContext that calls the matching private native method. HttpRequestTask runs a
 * GET request on an AsyncTask worker and wraps the JSON body or an error code. The optional
 * features default to false, null or an empty string unless a subclass overrides them.
 */
package com.ralvanex.acountry.socnetapi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkAdapter {
	/**
	 * Capability bits an adapter reports from getFlags. Each constant is a single distinct bit, so
	 * they combine with | and are tested with &; for example can_send_to_wall | can_have_friends
	 * gives 0x00005.
	 */
	public static class NetworkFlags{
		public final static int sqc_network_flag_can_send_to_wall				= 0x00001;
		public final static int sqc_network_flag_can_invite_friends				= 0x00002;
		public final static int sqc_network_flag_can_have_friends				= 0x00004;
		public final static int sqc_network_flag_can_enum_user					= 0x00008;
		public final static int sqc_network_flag_can_have_neighbor				= 0x00010;
		public final static int sqc_network_flag_able_to_start_tutorial			= 0x00020;
		public final static int sqc_network_flag_neighboars_as_friends			= 0x00040;
		public final static int sqc_network_flag_can_reset_login				= 0x00100;
		public final static int sqc_network_flag_can_clear_account_association	= 0x00400;
		public final static int sqc_network_flag_has_social_leaderboard			= 0x00800;
		public final static int sqc_network_flag_has_social_achievment			= 0x01000;
		public final static int sqc_network_flag_can_receive_social_messages	= 0x02000; 
		public final static int sqc_network_flag_can_post_social_score			= 0x04000; 
		public final static int sqc_network_flag_can_message_restriction		= 0x08000; 
		public final static int sqc_network_flag_can_associate					= 0x10000;
		public final static int sqc_network_flag_can_permanent_social_interaction = 0x20000;
		public final static int sqc_network_flag_can_send_image_to_wall									= 0x40000;
	}
	
	/**
	 * Generic GET worker: params[0] is the URL, and the result carries either a parsed JSONObject
	 * or one of the sqc_network_error codes below. Only doInBackground is defined here, so
	 * subclasses such as RequestSqSignatureTask add onPostExecute to consume the result.
	 */
	protected class HttpRequestTask extends AsyncTask<String, Long, JSONResponce>{
		
		@Override
		protected JSONResponce doInBackground(String... params) {
			HttpClient httpClient = ACountry.getDefaultHttpClient();
			// The user agent is written into the client parameters before every request.
			httpClient.getParams().setParameter("http.useragent", NetworkFactory.getHttpUserAgent() );
			
			HttpContext localContext = new BasicHttpContext();
			JSONResponce json_response = new JSONResponce();
			String response = null;
			try{
				HttpGet httpGet = new HttpGet(params[0]);
				HttpResponse http_response = httpClient.execute(httpGet, localContext);
			
				
				// A null response is treated as a network failure and returns early, so nothing is
				// parsed.
				if (http_response != null) {
					response = EntityUtils.toString(http_response.getEntity());
				}
				else {
					json_response.setErrorCode(sqc_network_error_socnet_error);
					Logger.error("[HttpRequestTask] RequestTask error: http_response is null");
					return json_response;
				}
					
				
			} catch (IllegalArgumentException ex) {
				json_response.setErrorCode(sqc_network_error_dialog_protocol_error);
				Logger.error("[HttpRequestTask] RequestTask illegal exception error: " + ex.toString());
			} catch (ClientProtocolException ex) {
				json_response.setErrorCode(sqc_network_error_dialog_protocol_error);
				Logger.error("[HttpRequestTask] RequestTask client protocol  error: " + ex.toString());
			} catch (IOException ex) {
				json_response.setErrorCode(sqc_network_error_socnet_error);
				Logger.error("[HttpRequestTask] RequestTask IO error: " + ex.toString());
			} catch (Exception ex) {
				json_response.setErrorCode(sqc_network_error_socnet_error);
				Logger.error("[HttpRequestTask] RequestTask exception: " + ex.toString());
			}
			
			// response stays null after any caught exception, so parsing is skipped and the error
			// code set above is what the caller sees.
			if(response != null) {
				// drop line breaks that follow a closing quote
				response = response.replaceAll("\"\n", "\"");
				
				Logger.debug("[HttpRequestTask] response : " + response);
				
				try{
					// A body that is not a JSON object sets -10 and leaves the JSON object unset.
					JSONObject json_obj = new JSONObject(response);
					json_response.setJSONObject(json_obj);
				}catch (JSONException ex) {
					json_response.setErrorCode(sqc_network_error_json_parse_error);
					Logger.error("[HttpRequestTask] response parsing error: " + ex.getMessage());
					
				}
			}
			
			return json_response;
		}		
	}
	
	/**
	 * Login step that reads the "sq_sig" field from the HTTP result into accessToken and then
	 * reports login success or failure.
	 */
	protected class RequestSqSignatureTask extends HttpRequestTask{
		
		protected RequestSqSignatureTask(){
			
		}
			
		@Override
		protected void onPostExecute(JSONResponce result) {			
			JSONObject json_obj = result.getJSONObject();
			// Any nonzero code, an unparsed body, or a body without "sq_sig" counts as a failed
			// login. When the body parsed but lacked the key, the code passed on is the parse error.
			if(result.getErrorCode() != sqc_network_error_no_error 
					|| json_obj == null
					|| !json_obj.has("sq_sig")){
				
				Logger.error("[RequestSQSign] fail with error: " + result.getErrorCode());
				onLoginError(result.getErrorCode() != sqc_network_error_no_error ? result.getErrorCode() : sqc_network_error_json_parse_error);
				return;
			}
			
			// accessToken must be assigned before onLoginComplete, because that method reads the
			// field and passes it on to native code.
			accessToken = json_obj.optString("sq_sig");
			Logger.error("[RequestSQSign] complete with token");
			onLoginComplete();
			
		}		
	}
	
	/**
	 * Owning factory, used by setCurrent and useDevServer.
	 */
	protected NetworkFactory	factory;
	
	/**
	 * Error codes handed to the native callbacks. Failures are negative and zero means success.
	 */
	public static final int sqc_network_error_dialog_canceled = -6;
	public static final int sqc_network_error_dialog_error = -5;
	public static final int sqc_network_error_socnet_error = -4;
	public static final int sqc_network_error_dialog_malformedurl = -7;
	public static final int sqc_network_error_dialog_ioerror = -8;
	public static final int sqc_network_error_dialog_protocol_error = -9;
	public static final int sqc_network_error_json_parse_error = -10;
	public static final int sqc_network_error_no_error = 0;
	public static final int sqc_network_error_send_message_interval_not_expired = -12;
	public static final int sqc_network_error_message_is_blocked = -13;
	
	public static final int sqc_network_error_transport_failure = -22;
	
	/**
	 * userProfile, accessToken, packed_auth_params and gameInfo are read together by
	 * onLoginComplete, so a subclass fills them before calling it.
	 */
	protected UserProfile							userProfile;
	protected String 								accessToken;
	protected String 								packed_auth_params;
	protected String								gameInfo;
	protected ACountry								activity;
	protected boolean 								isLogged = false;
	protected String								appID;
	protected String								fanClubUrl;
	/**
	 * Must be non-null before onQueryFriendsComplete, getFriendsPageCount or getFriendsPage run,
	 * since each of them calls size() on it.
	 */
	protected List<UserProfile>						friendsProfiles;
	
	/**
	 * Package-private, so only classes in this package can construct adapters.
	 */
	NetworkAdapter(ACountry activity, NetworkFactory factory){
		this.activity = activity;
		this.factory = factory;
	}
	
	public abstract boolean login(String inviter);
	public abstract String getTargetUrl();
	/**
	 * Activity lifecycle hooks are no-ops here; subclasses that need them override them.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
	}
	public void onResume(){
	}
	public abstract boolean logout();
	public abstract boolean isLogged();
	public abstract boolean queryFriends();
	public abstract boolean sendToWall(HashMap<String, String> context, int[] pixel, int imageWidth, int imageHeight );
	public abstract boolean requestUsersProfiles(String idsList, long requestId );
	public abstract boolean inviteFriend(String id, String message);
	
	public UserProfile getUserProfile(){
		return userProfile;
	}
	
	/**
	 * The optional features below return false, null or "" by default, and an adapter supports one
	 * only by overriding it.
	 */
	public boolean checkUserExsitence(String gs_method, String object_field, String object_field_value){
		return false;
	}
	
	public String getRequests(){
		return null;
	}
	
	public boolean queryRequests(){
		return false;
	}
	
	/**
	 * Makes the factory treat this adapter as the active one.
	 */
	public void setCurrent(){
		factory.setCurrentAdapter(this);
	}
	
	/**
	 * Returns an OR of NetworkFlags bits that describes what this network supports.
	 */
	public abstract int getFlags();

	public boolean unregister(){
		return false;
	}
	
	public boolean isUserFriendsPermissionSupported(){
		return false;
	}
	
	public boolean checkUserFriendsPermission(){
		return false;
	}
	
	public boolean queryUserFriendsPermission(){
		return false;
	}
	
	public boolean sendScore(String social_id, int score){
		return false;
	}
	
	public boolean removeSocialRequest(HashMap<String, String> params){
		return false;
	}
	
	/**
	 * Flattens the pending social request into alternating key and value entries for native code,
	 * calling getSocialRequest with clear set to true. A null or empty map gives a zero-length
	 * array. For example, {"a":"1","b":"2"} becomes ["a","1","b","2"] or ["b","2","a","1"],
	 * because HashMap iteration order is not fixed.
	 */
	public String[] getSocialRequestString(){
		String[] strings = null;
		
		HashMap<String,String> request = getSocialRequest(true);
		
		if(request == null){
			strings = new String[0];
			return strings;
		}
		else{
			if(request.size() == 0){
				strings = new String[0];
				return strings;
			}
		}
			
		
		
		Logger.info("[NetworkAdapter] getSocialRequest map size: " + String.valueOf(request.size()));	
		
		// Two slots per entry, and counter advances twice per key, so it ends at exactly the array
		// length.
		strings = new String[request.size() * 2];
		Set<String> keys = request.keySet();
		int counter = 0;
		for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			String key = it.next();
			String value = request.get(key);
			Logger.info("[NetworkAdapter] getSocialRequest key: " + key);	
			Logger.info("[NetworkAdapter] getSocialRequest value: " + value);	
			
			strings[counter++] = key;
			strings[counter++] = value;
		}
		
		Logger.info("[NetworkAdapter] getSocialRequest array: " + strings.toString());
		
		return strings;
	}
	
	/**
	 * The clear flag tells the subclass whether to drop the stored request once it has been
	 * returned.
	 */
	public abstract HashMap<String,String> getSocialRequest(boolean clear);
	
	public boolean loginFanClub(int fan_club){
		return false;
	}
	
	public boolean isFanClubAvailable(int fan_club){
		return false;
	}
	
	/**
	 * Stored for subclasses to read; nothing in this class uses fanClubUrl or appID.
	 */
	public void setFanClubUrl(String fan_club_url){
		fanClubUrl = fan_club_url;
	}
	
	public void setAppID(String app_id){
		appID = app_id;
	}
	
	public boolean getRecommended(){
		return false;
	}
	
	public boolean checkUID(String uid){
		return false;
	}
	
	public boolean querySocialLeaderboard(){
		return false;
	}
	
	public boolean postSocialScore(int score){
		return false;
	}
	
	/**
	 * The default is an empty string, not null.
	 */
	public String getSocialLeaderboard(){
		return "";
	}
	
	public boolean getSocialMessagesState(){
		return false;
	}
	
	public void setSocialMessagesState(boolean message_state){
		return;
	}

	public boolean sendAchievement(HashMap<String, String> achievment_context){
		return false;
	}
	
	public boolean syncAchievements(String achievment_ids){
		return false;
	}
	
	public boolean setSocnetNoLoginFlag(boolean set){
		return false;
	}
	
	public boolean getSocnetNoLoginFlag(){
		return false;
	}
    
    public boolean canShowSettings() {
        return false;
    }

    public boolean showSettings() {
        return false;
    }

    public boolean showLeaderboards() {
        return false;
    }

    public boolean showAchievments() {
        return false;
    }

    public boolean showInviteFriends(String userIdFrom, String msg) {
        return false;
    }
	
	
	/**
	 * Forwards whatever the four session fields hold at this moment.
	 */
	protected void onLoginComplete(){
		onAdapterLoginComplete(userProfile, accessToken, packed_auth_params, gameInfo);
	}
	
	protected void onLoginError(int error){
		onAdapterLoginError(error);
	}
	
	/**
	 * Throws NullPointerException if friendsProfiles was never assigned.
	 */
	protected void onQueryFriendsComplete(){
		Logger.debug("[NetworkAdapter] onQueryFriendsComplete() Total " + friendsProfiles.size() + " friends");
		onAdapterFriendsRequestComplete();
	}
	
	protected void onQueryFriendsError(int error){
		onAdapterFriendsRequestError(error);
	}
	

	
	protected void refreshFriends(){
		onAdapterFriendsRefresh();
	}
	
	public boolean useDevServer(){
		return factory.useDevServer();
	}
	
	public abstract void deInit();
	
	/**
	 * Returns the 32-character lowercase hex MD5 of s, or null if the MD5 algorithm is
	 * unavailable. s.getBytes() uses the platform default charset, so non-ASCII input hashes
	 * according to that charset.
	 */
	protected String md5(String s) {

		String result = null;
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");

			m.reset();
			m.update( s.getBytes() );
			byte[] digest = m.digest();

			int len = digest.length;  
			// Two hex characters per digest byte, so 16 bytes give a capacity of 32.
			StringBuilder sb = new StringBuilder(len << 1);  
			for (int i = 0; i < len; i++) {  
				// The 0xf0 mask clears the sign bits before the shift. For the byte 0xA5 (-91),
				// masking gives 0xA0, shifting gives 10, and forDigit turns it into 'a'; the next
				// line adds '5'.
				sb.append(Character.forDigit((digest[i] & 0xf0) >> 4, 16));  
				sb.append(Character.forDigit(digest[i] & 0x0f, 16));  
			}  
			result = sb.toString();  
				   
		}catch (NoSuchAlgorithmException ex) {
			Logger.error("[NetworkAdapter] MD5 calculation: " + ex);
		}
		
		return result;
	}
	
	/**
	 * Both pack methods turn profiles into the JSON strings that the native callbacks expect.
	 */
	public String packUserProfileToString(UserProfile user_profile){
		return UserSerializer.toJSON(user_profile);	
	}
	
	public String packUserProfiles(List<UserProfile> users_profiles){
		return UserSerializer.toJSON(users_profiles);
	}
	
	/**
	 * Object.toString gives the class name and identity hash, which tells adapter instances apart
	 * in the logs.
	 */
	private String printAdapterID(){
		return this.toString();
	}
	
	public static final int FRIENDS_PAGE_SIZE = 100;
	/**
	 * One page more than the whole pages. With 250 friends this gives 3 pages; with 200 it also
	 * gives 3, and page 2 is then empty (startIndex 200, endIndex 200). With 0 friends it gives 1
	 * empty page.
	 */
	public int getFriendsPageCount(){
		return 1 + (this.friendsProfiles.size() / FRIENDS_PAGE_SIZE);
	}
	
	public String getFriendsPage(int pageNumber){
		try{
			// Page 1 of 250 friends covers indices 100 to 200, and page 2 covers 200 to min(300,
			// 250) = 250. A negative page makes subList throw IndexOutOfBoundsException, which is
			// logged before the method returns "".
			int startIndex = pageNumber * FRIENDS_PAGE_SIZE;
			int endIndex = ( startIndex + FRIENDS_PAGE_SIZE < this.friendsProfiles.size() ) ? ( startIndex + FRIENDS_PAGE_SIZE ) : this.friendsProfiles.size();
			return packUserProfiles( this.friendsProfiles.subList(startIndex, endIndex) );
		}catch(IndexOutOfBoundsException ex){
			Logger.error("[NetworkAdapter] getFriendsPage error: " + ex.getMessage());
		}
		return "";
	}
	
	/**
	 * Groups the array values into comma-joined strings of at most rangeNumber values each.
	 * [1,2,3,4,5] with rangeNumber 2 gives "1,2", "3,4" and "5", and an empty array gives an empty
	 * list. If rangeNumber is 0 or less, every value ends up in its own string. JSONException from
	 * getString reaches the caller.
	 */
	public List<String> jsonArrayToListOfString( JSONArray array, int rangeNumber ) throws JSONException{
		List<String> result = new ArrayList<String>();
		int i = 0;
		int index = 0;
		StringBuilder sb = new StringBuilder();
		while ( i < array.length() ) {
			String id = array.getString( i );
			sb.append( ',' ).append( id );
			i++;
			if(++index >= rangeNumber){
				result.add( sb.substring( 1 ) ); //Cut first comma
				sb.delete( 0, sb.length() );
				index = 0;
			}
		}
		// Adds the last, partial group; it is skipped when the count divided evenly.
		if(sb.length() > 0){
			result.add( sb.substring( 1 ) );
		}
		return result;
	}
	
	/**
	 * Converts game pixels to JPEG bytes at quality 100 and returns null for null pixels or a zero
	 * width or height. It rewrites the caller's array in place, and createBitmap needs at least
	 * width*height entries.
	 */
	protected byte[] makeImage(int [] pixels, int width, int height){
		byte [] bytearray = null;
		if(pixels != null && width != 0 && height != 0){
			// swap the red and blue channels
			for(int i = 0; i < pixels.length; i++){
				// 0xFF112233 becomes 0xFF332211. The 0xff00ff00 mask keeps alpha and green, and &
				// 0xff after the signed shift drops the copied sign bits.
				pixels[i] = (((pixels[i] >> 16) & 0xff)|((pixels[i] & 0xff) << 16) | (pixels[i] & 0xff00ff00));
			}
			
			Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			
		    ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			
			bytearray = stream.toByteArray();
		}
		
		return bytearray;
	}
	
	// platform dependent jni implementations
	private native void nativeOnLoginRequestComplete(String userInfo, String token, String params, String gameInfo );
	/**
	 * These private natives are called only from the Runnables below, after
	 * GameMain.runWithContext has taken them.
	 */
	private native void nativeOnLoginRequestError(int error_code);
	private native void nativeRefreshFriends();
	private native void nativeOnFriendsRequestComplete();
	private native void nativeOnFriendsRequestError(int error_code);

	private native void nativeOnSendToWallComplete();
	private native void nativeOnSendToWallError(int error_code);
	private native void nativeOnQueryRequestsComplete();
	private native void nativeOnQueryRequestsError(int error_code);
	private native void nativeOnSendAchievementComplete();
	private native void nativeOnSendAchievementError(int error_code);
	private native void nativeOnLogoutComplete();
	private native void nativeOnLogoutError(int error_code);
	private native void nativeOnUnregisterComplete();
	private native void nativeOnUnregisterError(int error_code);
	private native void nativeOnSendScoreComplete();
	private native void nativeOnSendScoreError(int error_code);
	private native void nativeOnInviteFriendComplete();
	private native void nativeOnInviteFriendError(int error_code);
	private native void nativeOnShowInviteFriendComplete(String selection_ids, String request);
	private native void nativeOnShowInviteFriendError(int error_code);
	private native void nativeOnUsersProfilesRequestComplete(String users_profiles, long requestId);
	private native void nativeOnUsersProfilesRequestError(int error_code, long requestId);
	private native void nativeOnQuerySocialLeaderboardComplete();
	private native void nativeOnQuerySocialLeaderboardError(int error_code);
	private native void nativeOnCheckUserFriendsPermissionComplete();
	private native void nativeOnCheckUserFriendsPermissionError(int error_code);
	private native void nativeOnQueryUserFriendsPermissionComplete();
	private native void nativeOnQueryUserFriendsPermissionError(int error_code);
	
	/**
	 * Public, unlike the other natives, so code outside this class can call it.
	 */
	public native void nativeNotifyLogout();
	// platform dependent jni implementation end
	
	
	protected synchronized void onAdapterLoginComplete(final UserProfile user_info, 
			final String sq_token, final String auth_params, final String game_info)
	{
		// Each hook below is synchronized on the adapter, logs its name, and hands a Runnable to
		// GameMain.runWithContext; the final parameters are captured by that Runnable.
		Logger.info("[NetworkAdapter] onAdapterLoginComplete [" + printAdapterID() + "]");
		// Logs only whether a token arrived, never the token itself.
		Logger.info("[NetworkAdapter] onAdapterLoginComplete, accessToken received: " + (sq_token != null));
		Logger.info("[NetworkAdapter] onAdapterLoginComplete, packed_auth_params: " + auth_params);
		Logger.info("[NetworkAdapter] onAdapterLoginComplete, game info: " + game_info);
		GameMain.runWithContext( new Runnable() {
			public void run() {
				// The profile is packed to JSON when the Runnable runs, not when this hook is
				// called.
				nativeOnLoginRequestComplete(packUserProfileToString(user_info), 
						sq_token, auth_params, game_info);				
			}			
		});		
	}
	
	
	protected synchronized void onAdapterLoginError(final int error_code)
	{
		Logger.info("[NetworkAdapter] onAdapterLoginError [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable() {			
			public void run() {
				nativeOnLoginRequestError(error_code);				
			}
		});		
	}
	
	/**
	 * Asks native code to reload the friends list, with no data or error code attached.
	 */
	protected synchronized void onAdapterFriendsRefresh(){
		Logger.info("[NetworkAdapter] onAdapterFriendsRefresh [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable() {
			public void run(){
				nativeRefreshFriends();
			}
		});
	}
	
	protected synchronized void onAdapterFriendsRequestComplete(){
		Logger.info("[NetworkAdapter] onAdapterFriendsRequestComplete [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable() {			
			public void run() {
				nativeOnFriendsRequestComplete();
			}
		});		
	}
	
	protected synchronized void onAdapterFriendsRequestError(final int error_code){
		Logger.info("[NetworkAdapter] onAdapterFriendsRequestError [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable() {			
			public void run() {
				nativeOnFriendsRequestError(error_code);
			}
		});		
	}
	
	/**
	 * Wall-post result. Subclasses call one of this pair after sendToWall finishes.
	 */
	protected synchronized void onSendToWallComplete(){
		Logger.info("[NetworkAdapter] onAdapterSendToWallComplete [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable() {			
			public void run() {
				nativeOnSendToWallComplete();
			}
		});		
	}
	
	protected synchronized void onSendToWallError(final int error_code){
		Logger.info("[NetworkAdapter] onAdapterSendToWallError [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable() {			
			public void run() {
				nativeOnSendToWallError(error_code);
			}
		});			
	}
	
	/**
	 * Result of queryRequests, which the default implementation never starts.
	 */
	protected synchronized void onQueryRequestsComplete(){
		Logger.info("[NetworkAdapter] onAdapterQueryRequestsComplete [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable() {			
			public void run() {
				nativeOnQueryRequestsComplete();
			}
		});				
	}
	
	protected synchronized void onQueryRequestsError(final int error_code){
		Logger.info("[NetworkAdapter] onAdapterQueryRequestsError [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable() {			
			public void run() {
				nativeOnQueryRequestsError(error_code);
			}
		});					
	}
	
	protected synchronized void onSendAchievementComplete(){
		Logger.info("[NetworkAdapter] onAchievementComplete [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable() {			
			public void run() {
				nativeOnSendAchievementComplete();
			}
		});				
		
	}
	
	protected synchronized void onSendAchievementError(final int error_code){
		Logger.info("[NetworkAdapter] onSendAchievementError [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable() {			
			public void run() {
				nativeOnSendAchievementError(error_code);
			}
		});			
	}
	
	/**
	 * Logout result hooks. The separately exported nativeNotifyLogout is not called from here.
	 */
	protected synchronized void onLogoutComplete(){
		Logger.info("[NetworkAdapter] onLogoutComplete [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable() {			
			public void run() {
				nativeOnLogoutComplete();
			}
		});		
	}
	
	protected synchronized void onLogoutError(final int error_code){
		Logger.info("[NetworkAdapter] onLogoutError [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable() {			
			public void run() {
				nativeOnLogoutError(error_code);
			}
		});			
	}
	
	/**
	 * Result hooks for unregister.
	 */
	protected synchronized void onUnregisterComplete(){
		Logger.info("[NetworkAdapter] onUnregisterComplete [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable() {			
			public void run() {
				nativeOnUnregisterComplete();
			}
		});			
	}
	
	protected synchronized void onUnregisterError(final int error_code){
		Logger.info("[NetworkAdapter] onUnregisterError [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable() {			
			public void run() {
				nativeOnUnregisterError(error_code);
			}
		});				
	}
	
	/**
	 * Result hooks for sendScore.
	 */
	protected synchronized void onSendScoreComplete(){
		Logger.info("[NetworkAdapter] onAdapterSendScoreComplete [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable() {			
			public void run() {
				nativeOnSendScoreComplete();
			}
		});		
		
	}
	
	protected synchronized void onSendScoreError(final int errorCode){
		Logger.info("[NetworkAdapter] onAdapterSendScoreError [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable() {			
			public void run() {
				nativeOnSendScoreError(errorCode);
			}
		});			
	}
	
	protected synchronized void onInviteFriendComplete(){
		Logger.info("[NetworkAdapter] onAdapterInviteFriendComplete [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable() {			
			public void run() {
				nativeOnInviteFriendComplete();
			}
		});				
	}
	
	/**
	 * Passes the selected ids and the second value to native code as its selection_ids and request
	 * arguments.
	 */
	protected synchronized void onShowInviteFriendComplete(final String idsSelected, final String digitSign ){
		Logger.info("[NetworkAdapter] onAdapterInviteFriendComplete [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable() {			
			public void run() {
				nativeOnShowInviteFriendComplete(idsSelected, digitSign);
			}
		});
	}
	
	/**
	 * The log text repeats the completion message, but the native call is the error one.
	 */
	protected synchronized void onShowInviteFriendError(final int responseCode){
		Logger.info("[NetworkAdapter] onAdapterInviteFriendComplete [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable() {			
			public void run() {
				nativeOnShowInviteFriendError(responseCode);
			}
		});
	}
	
	protected synchronized void onInviteFriendError(final int errorCode){
		Logger.info("[NetworkAdapter] onAdapterInviteFriendError [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable() {			
			public void run() {
				nativeOnInviteFriendError(errorCode);
			}
		});		
	}
	
	/**
	 * Long.parseLong runs inside the Runnable, so a non-numeric request_id throws
	 * NumberFormatException at that point, not in this method.
	 */
	protected synchronized void onUsersProfilesRequestComplete(final List<UserProfile> users_profiles, final String request_id){
		Logger.info("[NetworkAdapter] onUsersProfilesRequestComplete [" + printAdapterID() + "]");
		Logger.debug(users_profiles.toArray().toString());
		GameMain.runWithContext( new Runnable(){
			public void run(){
				nativeOnUsersProfilesRequestComplete(packUserProfiles(users_profiles), Long.parseLong(request_id));
			}
		});
	}
	
	/**
	 * request_id is parsed the same deferred way here.
	 */
	protected synchronized void onUsersProfilesRequestError(final int error_code, final String request_id){
		Logger.info("[NetworkAdapter] onUsersProfilesRequestError [" + printAdapterID() + "]");
		GameMain.runWithContext( new Runnable(){
			public void run(){
				nativeOnUsersProfilesRequestError(error_code, Long.parseLong(request_id));
			}
		});
	}
	
	/**
	 * Leaderboard query result hooks, for adapters that override querySocialLeaderboard.
	 */
	protected synchronized void onQuerySocialLeaderboardComplete(){
		Logger.info("[NetworkAdapter] onQuerySocialLeaderboardComplete [" + printAdapterID() + "]");
		GameMain.runWithContext(new Runnable(){
			public void run(){
				nativeOnQuerySocialLeaderboardComplete();
			}
		});
	}
	
	protected synchronized void onQuerySocialLeaderboardError(final int error_code){
		Logger.info("[NetworkAdapter] onQuerySocialLeaderboardError [" + printAdapterID() + "]");
		GameMain.runWithContext(new Runnable(){
			public void run(){
				nativeOnQuerySocialLeaderboardError(error_code);
			}
		});
	}
	
	/**
	 * Result hooks for checkUserFriendsPermission.
	 */
	protected synchronized void onCheckUserFriendsPermissionComplete(){
		Logger.info("[NetworkAdapter] onCheckUserFriendsPermissionComplete [" + printAdapterID() + "]");
		GameMain.runWithContext(new Runnable(){
			public void run(){
				nativeOnCheckUserFriendsPermissionComplete();
			}
		});
	}
	
	protected synchronized void onCheckUserFriendsPermissionError(final int error_code){
		Logger.info("[NetworkAdapter] onCheckUserFriendsPermissionError [" + printAdapterID() + "]");
		GameMain.runWithContext(new Runnable(){
			public void run(){
				nativeOnCheckUserFriendsPermissionError(error_code);
			}
		});
	}
	
	/**
	 * Result hooks for queryUserFriendsPermission, which follow the same post-to-native pattern as
	 * the pairs above.
	 */
	protected synchronized void onQueryUserFriendsPermissionComplete(){
		Logger.info("[NetworkAdapter] onQueryUserFriendsPermissionComplete [" + printAdapterID() + "]");
		GameMain.runWithContext(new Runnable(){
			public void run(){
				nativeOnQueryUserFriendsPermissionComplete();
			}
		});
	}
	
	protected synchronized void onQueryUserFriendsPermissionError(final int error_code){
		Logger.info("[NetworkAdapter] onQueryUserFriendsPermissionError [" + printAdapterID() + "]");
		GameMain.runWithContext(new Runnable(){
			public void run(){
				nativeOnQueryUserFriendsPermissionError(error_code);
			}
		});
	}
	
	
	
	
	
}

/*
 * Connects the game's NetworkAdapter callbacks to a social network's REST API. login opens an
 * OAuth dialog, fetches the player's own profile and, once that succeeds, asks the game's
 * authentication server for a signature. A friend query first fetches the friend id list, then
 * starts one profile request per entry built from those ids, counting replies down until the last
 * one completes or fails the query. Each API call is a list of "name=value" strings signed by
 * calculateSignature and sent by a MoiMirRequestTask, whose first argument selects how
 * onFriendsRequestExecute routes the reply. The other calls need the token, app id and userProfile
 * that login sets, so it must finish first.
 */
package com.ralvanex.acountry.socnetapi;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.HttpDialog;
import com.ralvanex.acountry.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MoiMirAdapter extends NetworkAdapter
{
	/**
	 * Base endpoint of every signed API request built in this class.
	 */
	private String m_apiServer = "https://www.appsmail.ru/platform/api";
	
	/**
	 * Read from the adapter preferences in login and used both as a request parameter and in every
	 * signature.
	 */
	private String app_id;
	private String secret_key;
	/**
	 * Token returned by the login dialog, sent as session_key in every API call and forwarded to
	 * the authentication server.
	 */
	private String social_access_token;
	/**
	 * Base URL of the game's server that receives the get_sq_sig request after the player's
	 * profile arrives.
	 */
	private String authenticate_server;
	  
    /**
     * Passed to jsonArrayToListOfString when friend ids are grouped; each resulting string becomes
     * the uids value of one profile request.
     */
    private int m_CountFriendsInPage = 200;
    /**
     * Number of friend-profile replies still expected. It is decremented under synchronized(this)
     * in onFriendsRequestExecute, and the reply that brings it to zero ends the query.
     */
    private int m_friendsPageLeft = 0;
  	
  	/**
  	 * Kept so deInit can cancel the profile request that login starts.
  	 */
  	private MoiMirRequestTask user_profile_task;
  	/**
  	 * Holds every friend-profile task of the current query so it can be cancelled as a group.
  	 */
  	private List<MoiMirRequestTask> friends_request_task_list;
    
	
	MoiMirAdapter(ACountry activity, NetworkFactory factory) 
	{
		super(activity, factory);

		Logger.info("[MOIMIR] create adapter");
		
		// friendsProfiles is inherited; it collects parsed friend profiles across all pages of one
		// query.
		friendsProfiles = new ArrayList<UserProfile>();
		friends_request_task_list = new ArrayList<MoiMirRequestTask>();
	  }
	
	/**
	 * These request-related members report nothing here: an empty string, false or null.
	 */
	public String getRequests()
	{
		return "";
	}
	public boolean queryRequests()
	{
		return false;
	}
	public HashMap<String, String> getSocialRequest(boolean doClear)
	{
		return null;
	}
	
	public String getTargetUrl()
	{
		return "";
	}
	
	public boolean removeSocialRequest(HashMap<String, String> strs)
	{
		return false;
	}
	
	/**
	 * Returns true for any non-empty uid; both null and "" give false.
	 */
	public boolean checkUID(final String uid)
	{
		boolean result = true;
		if (TextUtils.isEmpty(uid)) 
		{
			result = false;
		}
		return result;
	}
  
	/**
	 * Starts login and returns true at once; the result arrives later through the dialog
	 * callbacks. A new task is created on each call because an AsyncTask can execute only once.
	 * The timer is paused while the dialog is open, and every dialog outcome restarts it.
	 */
	public boolean login(String authentication_server) 
	{
		user_profile_task = new MoiMirRequestTask();
		activity.cancelTimer();
		
		authenticate_server = authentication_server;
		
		Bundle preferences = GameConfig.getSocNetAdapterPreferences("mm", useDevServer());
		app_id = preferences.getString("app_id");
		secret_key = preferences.getString("secret_key");
		
		// The dialog opens the authorization page with response_type=token, so its completion
		// Bundle carries the access token and the user id taken from the redirect.
		String login_query =
					"https://connect.mail.ru/oauth/authorize?client_id=" + app_id
					+ "&response_type=token&scope=messages+stream+guestbook&display=mobile&redirect_uri=http%3A%2F%2Fconnect.mail.ru%2Foauth%2Fsuccess.html";

		Logger.info("[MOIMIR] start login...");
		new HttpDialog(activity, login_query, new HttpDialog.HttpDialogListener() {
			public void onCancel() 
			{
				Logger.error("[MOIMIR] login is canceled ");
				onLoginError(sqc_network_error_dialog_canceled);
				activity.startTimer();
			}

			public void onComplete(Bundle values) 
			{
				Logger.info("[MOIMIR] login complete: " + values.toString());
				// isLogged becomes true before the profile arrives; userProfile stays unset until
				// the "me" reply is handled.
				isLogged = true;
				social_access_token = values.getString("access_token");
				
				String user_id = values.getString("x_mailru_vid");
				
				String server_uri = m_apiServer;
				List<String> parameters = new ArrayList<String>();
				
				parameters.add("method=users.getInfo");
				parameters.add("app_id="+app_id);
				parameters.add("session_key="+social_access_token);
				parameters.add("uids="+user_id);
				
				// Signed with the id from the dialog, since userProfile is not yet known at this
				// point.
				String queryPlayerInfoUri = prepareQueryUri(server_uri, parameters, user_id);
				Logger.info("[MOIMIR] request user profile from: " + queryPlayerInfoUri);
				// The "me" tag makes onFriendsRequestExecute store the result as userProfile and
				// then request the server signature.
				user_profile_task.execute("me", queryPlayerInfoUri);
				activity.startTimer();				
			}

			public void onError(String e) 
			{
				Logger.error("[MOIMIR] login dialog error: " + e);
				isLogged = false;
				onLoginError(sqc_network_error_dialog_error);
				activity.startTimer();
			}

			public void onSocNetworkError(String e) 
			{
				Logger.error("[MOIMIR] login dialog error: " + e);
				isLogged = false;
				onLoginError(sqc_network_error_socnet_error);
				activity.startTimer();
			}
		}, 3, useDevServer()).show();

		return true;
	}
  
	/**
	 * Overwrites three session cookies with 0 so that the next login dialog cannot reuse the
	 * previous session. The sync pushes the change to the cookie store before the value is read
	 * back for the log.
	 */
	@Override
	public boolean logout() 
	{		
		Logger.info("[MOIMIR] start logout");
		
		CookieManager cookieManager = CookieManager.getInstance(); 
	    String c = cookieManager.getCookie("https://mail.ru"); 
	    Logger.info("[MOIMIR] getcookie before reset: " + c);
	    
	    cookieManager.setCookie("https://mail.ru", "Mpop=0; Domain=.mail.ru");
	    cookieManager.setCookie("https://mail.ru", "mrcu=0; Domain=.mail.ru");
	    cookieManager.setCookie("https://mail.ru", "t=0; Domain=.mail.ru");
	    
	    CookieSyncManager.getInstance().sync(); 
	    
	    c = cookieManager.getCookie("https://mail.ru"); 
	    Logger.info("[MOIMIR] getcookie after reset: " + c);
	    
	    onLogoutComplete();
	    
	    return true;
	}

	@Override
	public boolean isLogged() 
	{
		return isLogged;
	}

	@Override
	public boolean sendScore(String category, int value)
	{
		return false;
	}
	
	/**
	 * Cancels with interruption and skips null entries. Cancelled AsyncTasks call onCancelled
	 * instead of onPostExecute, so their replies never reach the page counter.
	 */
	public void clear_friends_request_task_list()
	{
		Iterator<MoiMirRequestTask> iterator = friends_request_task_list.iterator();
		while (iterator.hasNext())
		{
			MoiMirRequestTask friends_request_task = iterator.next();
			if (friends_request_task != null)
			{
				friends_request_task.cancel(true);
			}
		}
		friends_request_task_list.clear();
	}
	
	/**
	 * Returns false before login has produced a profile. true only means the id request was
	 * started.
	 */
	@Override
	public boolean queryFriends()
	{
		if (!isLogged || userProfile == null)
			return false;
		
		Logger.info("[MOIMIR] query friends...");
		List<String> parameters = new ArrayList<String>();
		parameters.add("method=friends.get");
		parameters.add("ext=0");
		parameters.add("app_id="+app_id);
		parameters.add("session_key="+social_access_token);
		
		// The signature uses the logged-in player's id, like every call made after login.
		String queryFriendsId = prepareQueryUri(m_apiServer, parameters, userProfile.getUserID());
		
		
		
		new AsyncTask<String, Long, JSONResponce>() {
			@Override
			protected JSONResponce doInBackground(String... params) 
			{
				HttpClient httpClient = ACountry.getDefaultHttpClient();
		    	HttpContext localContext = new BasicHttpContext();
		    	HttpGet httpGet = new HttpGet(params[0]);
		    	
		    	JSONResponce json_response = new JSONResponce();

				try
				{
				  String response = EntityUtils.toString(httpClient.execute(httpGet, localContext).getEntity());
				  // Drops a newline that directly follows a quote, so "name"\n, becomes "name",
				  // before parsing.
				  if (response != null)
					  response = response.replaceAll("\"\n", "\"");
			      Logger.debug("[MOIMIR] query friends response: "+ response);
			      // Only an array reply is accepted here; an object reply fails this parse and is
			      // reported as a JSON parse error.
			      JSONArray json_arr = new JSONArray(response);
			      json_response.setJSONArray(json_arr);
				}
				catch (ClientProtocolException e)
				{
					json_response.setErrorCode(sqc_network_error_dialog_protocol_error);
					Logger.error("[MOIMIR] query friends error: " + e.toString());
				}
				catch (IOException e) {
					json_response.setErrorCode(sqc_network_error_socnet_error);
					Logger.error("[MOIMIR] query friends(2) error: " + e.toString());
				} 
				catch (JSONException e) 
				{
					json_response.setErrorCode(sqc_network_error_json_parse_error);
					Logger.error("[MOIMIR] query friends parsing error: " + e.getMessage());
				}
				
		        return json_response;
			}

			@Override
			protected void onPostExecute(JSONResponce result)
			{
				JSONArray id_array = result.getJSONArray();
				// A failed friends.get reports its error; a missing or empty id list completes the
				// query at once, without any profile requests.
				if (result.getErrorCode() != 0)
				{
					onQueryFriendsError(result.getErrorCode());
				}
				else if (id_array == null || id_array.length() == 0)
				{
					onQueryFriendsComplete();
					Logger.info("[MOIMIR] query friends complete - no friends");
				}
				else
				{
					Logger.error("[MOIMIR] request friends details for " + id_array.length() + " friends...");
					try
					{
						// Clears results and cancels tasks left from an earlier query, so two
						// rounds never feed the same counter.
						friendsProfiles.clear();
						clear_friends_request_task_list();
						
						List<String> ids = jsonArrayToListOfString(id_array, m_CountFriendsInPage);
						
						// Set before any task starts. onPostExecute calls run on the main thread,
						// so no reply can decrement the counter before this assignment.
						m_friendsPageLeft = ids.size();
						Iterator<String> itr = ids.iterator();
						while (itr.hasNext())
						{
							try
							{
								String friends_id = itr.next();
								List<String> parameters = new ArrayList<String>();
								parameters.add("method=users.getInfo");
								parameters.add("app_id="+app_id);
								parameters.add("session_key="+social_access_token);
								parameters.add("uids="+friends_id);
								
								String queryFriendsInfoUri = prepareQueryUri(m_apiServer, parameters, userProfile.getUserID());
								
								MoiMirRequestTask friends_request_task = new MoiMirRequestTask();
								// Registered before execute so that
								// clear_friends_request_task_list can cancel it.
								friends_request_task_list.add(friends_request_task);
								friends_request_task.execute("friends", queryFriendsInfoUri);
							}
							catch (Exception exc)
							{
								Logger.error("[MOIMIR] Failed to get friends user info(1), some friends skipped: " + exc);
							}
						}
					}
					catch (Exception exc)
					{
						Logger.error("[MOIMIR] Failed to get friends user info(2), all friends skipped: " + exc);
						
						// -1 reports any failure that occurs while building the requests.
						onQueryFriendsError(-1);
					}
				}

			}
		}.execute(queryFriendsId);
		
		return true;
	}
	
	/**
	 * Routes a finished MoiMirRequestTask reply by its type. "friends" pages add parsed profiles
	 * and count down, "users" replies go back to the caller with their query id, and the "me"
	 * reply sets userProfile and continues login. For friend pages, only the reply that brings the
	 * counter to zero decides between complete and error; a failed page that is not last is
	 * dropped.
	 */
	public void onFriendsRequestExecute(JSONResponce obj) 
	{
		if (obj.getErrorCode() == 0 && obj.getJSONArray() != null)
		{	
			Logger.error("[MOIMIR] friends request response: "+ obj.getJSONArray().toString());
			if( obj.getType() == JSONResponce.FriendsProfilesQuery )
			{
				JSONArray profiles = obj.getJSONArray();
				for (int i = 0; i < profiles.length(); i ++)
				{	
					try 
					{
						UserProfile prof = UserProfile.parseMoiMirProfile(profiles.getJSONObject(i));
						friendsProfiles.add(prof);
					}
					catch (JSONException e)
					{
						Logger.error("[MOIMIR] friends profile error(1): "+e.getMessage());
					}
				}
			}
			else if( obj.getType() != JSONResponce.UsersProfilesQuery )
			{
				// Reached for the "me" reply; the first array element becomes the player's
				// profile.
				userProfile = UserProfile.parseMoiMirProfile(obj.getJSONArray().optJSONObject(0));
			}
		}

		boolean has_error = obj.getErrorCode() != 0;

		if( obj.getType() == JSONResponce.FriendsProfilesQuery )
		{
			if (has_error)
			{
				synchronized (this)
				{
					if ( --m_friendsPageLeft == 0 )
					{
						Logger.error("[MOIMIR] friends profile error(2): "+obj.getErrorCode());
						onQueryFriendsError(obj.getErrorCode());
					}
				}
			}
			else 
			{
				synchronized (this) 
				{
					if (--m_friendsPageLeft == 0)
					{
						Logger.error("[MOIMIR] friends profile done");
						onQueryFriendsComplete();
					}
				}
			}
		}
		else if( obj.getType() == JSONResponce.UsersProfilesQuery )
		{
			if (has_error)
			{
				Logger.info("[MOIMIR] users profile error(1)");
				// The extra string is the query id given to requestUsersProfiles, returned so the
				// caller can match the reply.
				onUsersProfilesRequestError(obj.getErrorCode(), obj.getExtraDataStr());
			}
			else 
			{
				JSONArray profiles = obj.getJSONArray();
				List<UserProfile> users_profiles = new ArrayList<UserProfile>();
				if (profiles != null)
				{
					for (int i = 0; i < profiles.length(); i ++)
					{	
						try 
						{
							UserProfile prof = UserProfile.parseMoiMirProfile(profiles.getJSONObject(i));
							users_profiles.add(prof);
						}
						catch (JSONException e)
						{
							Logger.error("[MOIMIR] users profile error(2): "+e.getMessage());
						}
					}
				}
				Logger.info("[MOIMIR] users profiles done(1)");
				onUsersProfilesRequestComplete(users_profiles, obj.getExtraDataStr());
			}
		}
		else
		{
			// This branch handles the "me" reply: an error fails the login, and success continues
			// it with the signature request.
			if( has_error)
			{
				Logger.error("[MOIMIR] user profile error(1): "+obj.getErrorCode());
				onLoginError(obj.getErrorCode());
			}
			else 
			{
				Logger.info("[MOIMIR] user profile done(2)");
			
		        RequestSqSignatureTask task = new RequestSqSignatureTask();

		        String user_id = userProfile.getUserID();

		        // For example, server S, uid 42 and token t give
		        // S/get_sq_sig?api=MM&uid=42&access_token=t.
		        StringBuilder sb = new StringBuilder(authenticate_server);
		        sb.append("/get_sq_sig?api=MM");
		        social_access_token.replace("&", ";");
		        sb.append("&uid=");
		        sb.append(user_id);
		        sb.append("&access_token=");
		        sb.append(social_access_token);

		        Logger.info("[MOIMIR] request SQ signature from: " + sb.toString());

		        task.execute(sb.toString());
			}
		}
	}
	/**
	 * Signs the raw parameters first, then lets Uri.Builder percent-encode each name and value,
	 * and adds sig last. Each value is taken as the text between the first and second '='.
	 */
	private String prepareQueryUri(String url, List<String> parameters, String user_id)
	{
		String sig = calculateSignature(parameters, user_id);

		Uri.Builder uri = Uri.parse(url).buildUpon();
	    for (String s : parameters )
	    {
	    	String[] pair = s.split("=");
	    	uri.appendQueryParameter(pair[0], pair[1]);
	    }
		uri.appendQueryParameter("sig", sig);
		
		try
		{
			// Trial build: if it throws UnsupportedOperationException, the caller receives an
			// empty string instead of a URL.
			uri.build();
		}
		catch (UnsupportedOperationException e)
		{
			Logger.error("[MOIMIR] MoiMirRequestTask error: " + e.getMessage());
			return "";
		}

		return uri.build().toString();
	}
	
	/**
	 * Concatenates the user id, the parameters sorted case-insensitively with no separators, and
	 * the secret key, then passes the result to md5. For example, user 42 with method=x, app_id=1
	 * and session_key=t gives "42app_id=1method=xsession_key=t" plus the secret. A copy is sorted
	 * so that the caller's order is kept for the URL.
	 */
	private String calculateSignature(List<String> parameters, String user_id)
	{
		StringBuilder sb_sig = new StringBuilder(user_id);
		List<String> params_tmp = new ArrayList<String>(parameters);
		Collections.sort(params_tmp, String.CASE_INSENSITIVE_ORDER);
		for (String parameter : params_tmp)
		{
			sb_sig.append(parameter);
			Logger.info("[MOIMIR] parameter to calculate: " + parameter);
		}
		sb_sig.append(secret_key);
		return md5(sb_sig.toString());
	}
	
	/**
	 * Arguments: [0] is the tag "me", "friends" or "users"; [1] is the full URL; [2] is the query
	 * id, read only for "users". Any other tag, such as the "" used for wall posts and invites,
	 * leaves the type unset here.
	 */
	private class MoiMirRequestTask extends AsyncTask<String, Long, JSONResponce>
	{
	    @Override
	    protected JSONResponce doInBackground(String... full_query) 
	    {
			JSONResponce json_response = new JSONResponce();
			if (full_query[0].compareTo("me") == 0)
				json_response.setType(JSONResponce.UserProfileQuery);
			else if (full_query[0].compareTo("friends") == 0)
				json_response.setType(JSONResponce.FriendsProfilesQuery);
			else if (full_query[0].compareTo("users") == 0)
			{
				json_response.setType(JSONResponce.UsersProfilesQuery);
				json_response.setExtraDataStr(full_query[2]);
			}
			
			HttpClient httpClient = ACountry.getDefaultHttpClient();
	    	HttpContext localContext = new BasicHttpContext();
	    	HttpGet httpGet = null;
			try
			{
			  httpGet = new HttpGet(full_query[1]);
			  String response = EntityUtils.toString(httpClient.execute(httpGet, localContext).getEntity());
			  // A null body returns the response with no data and no error code.
			  if (response == null) {return json_response;} 
			  
			  Logger.info("[MOIMIR] MoiMirRequestTask response: " + response);
			  
			  String json_text = response.replaceAll("\"\n", "\"");
			  JSONTokener jsonTokener = null;
			  Object json = null;
			  try
			  {
				  jsonTokener = new JSONTokener(json_text);
				  // Reads only the first value, to tell an error object apart from other replies
				  // before the full parse.
				  json = jsonTokener.nextValue();
			  }
			  catch (JSONException e)
			  {
				  json_response.setErrorCode(sqc_network_error_socnet_error);
				  return json_response;
			  }
			  // An object carrying an "error" key is reported as a social network error, and the
			  // object itself is not stored.
			  if (json instanceof JSONObject && ((JSONObject)json).has("error"))
			  {
				  json_response.setErrorCode(sqc_network_error_socnet_error);
			  }
			  else
			  {
				  try 
				  {
					// The array form is tried first. If it fails, an object is stored, and if both
					// fail the reply is a parse error.
					JSONArray json_arr = new JSONArray(json_text);
					json_response.setJSONArray(json_arr);
				  } 
				  catch (JSONException e) 
				  {
					  Logger.error("[MOIMIR] RequestTask response replace error(1): " + e.getMessage());
					  try
					  {
						JSONObject json_obj = new JSONObject(json_text);
						json_response.setJSONObject(json_obj);
					  }
					  catch (JSONException e1)
					  {
						  Logger.error("[MOIMIR] RequestTask response replace error(2): " + e1.getMessage());
						  json_response.setErrorCode(sqc_network_error_json_parse_error);
					  }
				  }
			  } 
			}
			catch (ClientProtocolException e)
			{
				json_response.setErrorCode(sqc_network_error_dialog_protocol_error);
				Logger.error("[MOIMIR] MoiMirRequestTask(1) error: " + e);
			}
			catch (IOException e) 
			{
				// Network failures map to the I/O error code here, whereas the friend-id request
				// in queryFriends maps them to the social network error.
				json_response.setErrorCode(sqc_network_error_dialog_ioerror);
				Logger.error("[MOIMIR] MoiMirRequestTask(2) error: " + e);
			}

	        return json_response;
	    }

	    @Override
	    protected void onPostExecute(JSONResponce result) 
	    {
	    	onFriendsRequestExecute(result);
	    }
	}
	
	/**
	 * Cancels every outstanding friend task and the login profile task, so none of their replies
	 * is delivered afterwards.
	 */
	@Override
	public void deInit()
	{
		clear_friends_request_task_list();
		
		if (user_profile_task != null)
		{
			user_profile_task.cancel(true);
			user_profile_task = null;
		}
	}
	
	/**
	 * Advertises wall posts, invites, friends, user enumeration and login reset; callers use these
	 * bits to decide which features to offer.
	 */
	public int getFlags() 
	{
		return NetworkFlags.sqc_network_flag_can_send_to_wall
				| NetworkFlags.sqc_network_flag_can_invite_friends
				| NetworkFlags.sqc_network_flag_can_have_friends
				| NetworkFlags.sqc_network_flag_can_enum_user
				| NetworkFlags.sqc_network_flag_can_reset_login;
	}
	
	/**
	 * With a user_id value it posts to that user's guestbook, passing the message as description;
	 * without one it posts to the stream as text. The icon is added as img_url when present. true
	 * only means the request was started.
	 */
	public boolean sendToWall(HashMap<String, String> values, int[] image_data, int image_width, int image_height)
	{
		if (!isLogged || userProfile == null)
			return false;
		
		String type = values.get("type");
		if( type != null && type.compareTo("open_graph") == 0 )
		{
			Logger.info("[MOIMIR] send to wall open graph not supproted!");
			return false;
		}
		
		String message = values.get("message");
		String action  = values.get("action");
		String image   = values.get("icon");
		String to_user = values.get("user_id");
		// The player's id is read straight from the profile field, which is what
		// calculateSignature below receives.
		String user = userProfile.userID;
		
		Logger.info("[MOIMIR] send to wall message: " + message);
		Logger.info("[MOIMIR] send to wall action: "  + action);
		Logger.info("[MOIMIR] send to wall icon: "    + image);
		Logger.info("[MOIMIR] send to wall user_id: " + user);
		
		// A null message stops the post; an empty one is still sent.
		if( message == null )
		{
			Logger.error("[MOIMIR] message is empty.");
			return false;
		}
		
		boolean is_friend = false;
		if( to_user != null )
			is_friend = true;
		
		List<String> parameters = new ArrayList<String>();
		if( is_friend )
		{
			//Цель - ОПРЕДЕЛЕННЫЙ ДРУГ
			parameters.add("app_id="+app_id);
			parameters.add("session_key="+social_access_token);
			parameters.add("method=guestbook.post");
			parameters.add("uid="+to_user);
			parameters.add("description="+message);
		}
		else
		{
			//Цель - ВСЕ ДРУЗЬЯ
			parameters.add("app_id="+app_id);
			parameters.add("session_key="+social_access_token);
			parameters.add("method=stream.post");
			parameters.add("text="+message);
		}
		
		if( image != null )
			parameters.add("img_url="+image);
		
		// The signature must cover the unencoded message, so it is calculated before the loop
		// below encodes text, description and img_url.
		String sig = calculateSignature(parameters, user);
		
		StringBuilder sb = new StringBuilder(m_apiServer);
		
		sb.append("?");
		// Only text, description and img_url values are percent-encoded here. Every other entry is
		// appended exactly as it was signed.
		for (String p : parameters)
	    {
			if(p.startsWith("text="))
			{
				sb.append("text="+Uri.encode(message));
			}
			else if(p.startsWith("description="))
			{
				sb.append("description="+Uri.encode(message));
			}
			else if(p.startsWith("img_url="))
			{
				sb.append("img_url="+Uri.encode(image));
			}
			else
	    	{
	    		sb.append(p);
	    	}
	    	
	    	sb.append("&");
	    }
		sb.append("sig=");
		sb.append(sig);
		
		SendToWallTask task = new SendToWallTask();
		
		// The "" tag matches no type, and SendToWallTask routes the reply by its own
		// onPostExecute.
		task.execute("",sb.toString());

		Logger.info("[MOIMIR] send to wall prepared url: " + sb.toString());
		return true;
	}
	
	/**
	 * Sends a messages.post to userId. Only the message is percent-encoded in the URL, while the
	 * signature covers the raw text.
	 */
	public boolean inviteFriend(String userId, String message)
	{
		if (!isLogged || userProfile == null)
			return false;

		Logger.info("[MOIMIR] invite friend message: " + message);
		
		String user_id = userProfile.getUserID();
		List<String> parameters = new ArrayList<String>();
		
		parameters.add("app_id="+app_id);
		parameters.add("session_key="+social_access_token);
		parameters.add("method=messages.post");
		parameters.add("uid="+userId);
		parameters.add("message="+message);
		
		String sig = calculateSignature(parameters, user_id);
		
		StringBuilder sb = new StringBuilder(m_apiServer);
		
		sb.append("?");
		for (String p : parameters)
	    {
			if(p.startsWith("message="))
			{
				sb.append("message="+Uri.encode(message));
			}
			else
	    	{
	    		sb.append(p);
	    	}
	    	
	    	sb.append("&");
	    }
		sb.append("sig=");
		sb.append(sig);
		
		InviteFriendTask task = new InviteFriendTask();
		task.execute("",sb.toString());
		
		Logger.info("[MOIMIR] invite friend prepared url: " + sb.toString());
		return true;
	}
	
	/**
	 * Sends the same HTTP request and parses the reply the same way as its parent, but hands the
	 * result to onSendToWallExecute.
	 */
	class SendToWallTask extends MoiMirRequestTask
	{
		SendToWallTask()
		{
			super();
		}

		@Override
	    protected void onPostExecute(JSONResponce result) 
	    {
			onSendToWallExecute(result);
	    }
	}
	
	/**
	 * Success requires no error code and a non-empty array reply. Any non-zero code set by the
	 * task goes to onSendToWallError.
	 */
	public void onSendToWallExecute(JSONResponce obj) 
	{
		if (obj.getErrorCode() == 0 && obj.getJSONArray() != null && obj.getJSONArray().length() > 0)
		{
			Logger.info("[MOIMIR] send to wall result: " + obj.getJSONArray().toString());
			onSendToWallComplete();
		}
		else if (obj.getErrorCode() == 0 && obj.getJSONObject() != null)
		{
			JSONObject json_obj = obj.getJSONObject();
			if( json_obj.optJSONObject("error") != null )
			{
				onSendToWallError(json_obj.optJSONObject("error").optInt("error_code"));
			}
		}
		else if (obj.getErrorCode() != 0)
			onSendToWallError(obj.getErrorCode());
	}
	
	/**
	 * Sends the same HTTP request and parses the reply the same way as its parent, but hands the
	 * result to onInviteFriendExecute.
	 */
	class InviteFriendTask extends MoiMirRequestTask
	{
		InviteFriendTask()
		{
			super();
		}

		@Override
	    protected void onPostExecute(JSONResponce result) 
	    {
			onInviteFriendExecute(result);
	    }
	}
	
	/**
	 * Only an object reply can succeed; an "error" member inside it supplies the error code. Any
	 * other reply, including an array with code 0, goes to onInviteFriendError with the task's
	 * code.
	 */
	public void onInviteFriendExecute(JSONResponce obj) 
	{
		if (obj.getErrorCode() == 0 && obj.getJSONObject() != null)
		{
			Logger.info("[MOIMIR] invite friend result: " + obj.getJSONObject().toString());
			
			JSONObject json_obj = obj.getJSONObject();
			if( json_obj.optJSONObject("error") != null )
				onInviteFriendError(json_obj.optJSONObject("error").optInt("error_code"));
			else
				onInviteFriendComplete();
		}
		else
			onInviteFriendError(obj.getErrorCode());
	}
	
	/**
	 * Requests profiles for ids_str, a value put into uids unencoded, for example "1,2,3".
	 * query_id travels as the task's third argument and comes back as the extra string to
	 * onUsersProfilesRequestComplete or its error callback. Returns false before login has
	 * produced a profile.
	 */
	public boolean requestUsersProfiles(String ids_str, long query_id)
	{
		if (!isLogged || userProfile == null)
			return false;
		
		String user_id = userProfile.getUserID();
		List<String> parameters = new ArrayList<String>();
		
		parameters.add("method=users.getInfo");
		parameters.add("ext=0");
		parameters.add("app_id="+app_id);
		parameters.add("session_key="+social_access_token);
		parameters.add("uids="+ids_str);
		
		String sig = calculateSignature(parameters, user_id);
		
		StringBuilder sb = new StringBuilder(m_apiServer);
		
		sb.append("?");
		for (String p : parameters)
	    {
	    	sb.append(p);
	    	
	    	sb.append("&");
	    }
		sb.append("sig=");
		sb.append(sig);
		
		Logger.info("[MOIMIR] request users profiles prepared url: " + sb.toString());
		
		MoiMirRequestTask task = new MoiMirRequestTask();
		task.execute("users", sb.toString(), Long.toString(query_id));
		return true;
	}
}

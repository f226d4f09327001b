/*
 * Drives the VKontakte login and API calls. login opens the OAuth web dialog, keeps the returned
 * token and asks users.get for the user's own profile; that callback then sends the game-server
 * signature request. All later calls go through call, which appends the kept token, and through
 * ApiTask, which turns a missing response key into an error. login_task holds the pending login
 * step so that deInit can cancel it, and the public methods return true only to say that a request
 * has started.
 */
package com.ralvanex.acountry.socnetapi;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.HttpDialog;
import com.ralvanex.acountry.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * VKontakte: OAuth in the web login dialog gives the token and the user id, VK's API the
 * profiles, and the game server its signature.
 */
public class VkontakteAdapter extends NetworkAdapter
{
	/** The address of VK's API methods. */
	static String apiUrl = "https://api.vk.com/method/";

	/**
	 * The same fields go into every users.get and friends.get call, so parseVkontakteProfile
	 * always sees one shape.
	 */
	private static final String PROFILE_FIELDS = "uid,first_name,last_name,nickname,sex,photo_big";

	/**
	 * Fixed when the adapter is built and sent as the OAuth scope of every login.
	 */
	private final int scope;
	private String authenticate_server;
	/**
	 * Set from the login dialog's answer and cleared on logout; call appends it to every request.
	 */
	private String social_access_token;
	private HttpRequestTask login_task;

	/**
	 * The factory's param is the mask of the permissions that the login asks for.
	 */
	VkontakteAdapter(ACountry activity, NetworkFactory factory, int param)
	{
		super(activity, factory);

		Logger.info("[VK] create adapter");

		scope = param;
		friendsProfiles = new ArrayList<UserProfile>();
	}

	/**
	 * A method of VK's API. A failed request, or an answer without "response" (VK answers
	 * "error"), reaches onResult with a negative code.
	 */
	private abstract class ApiTask extends HttpRequestTask
	{
		abstract void onResult(Object response, int error);

		@Override
		protected void onPostExecute(JSONResponce result)
		{
			JSONObject obj = result.getJSONObject();
			int error = result.getErrorCode();
			if (error == 0 && (obj == null || !obj.has("response")))
				error = sqc_network_error_socnet_error;
			if (error != 0)
				Logger.error("[VK] api error: " + error + " " + obj);
			// Callers get the bare response value, an array or an object depending on the method,
			// or null on any error.
			onResult(error == 0 ? obj.opt("response") : null, error);
		}
	}

	/**
	 * params must already be encoded; for example, call("users.get", "uids=1", t) requests
	 * users.get?uids=1&access_token= followed by the token.
	 */
	private void call(String method, String params, HttpRequestTask task)
	{
		task.execute(apiUrl + method + "?" + params + "&access_token=" + social_access_token);
	}

	private static List<UserProfile> parseProfiles(Object response)
	{
		List<UserProfile> profiles = new ArrayList<UserProfile>();
		// Anything but an array, null included, gives an empty list, so a caller can test isEmpty
		// instead of the error code.
		JSONArray array = response instanceof JSONArray ? (JSONArray) response : new JSONArray();
		for (int i = 0; i < array.length(); i++)
			profiles.add(UserProfile.parseVkontakteProfile(array.optJSONObject(i)));
		return profiles;
	}

	@Override
	public boolean login(String authentication_server)
	{
		authenticate_server = authentication_server;
		String app_id = GameConfig.getSocNetAdapterPreferences("vk", useDevServer()).getString("app_id");
		// The app id and scope go in as they are, while the redirect address is percent-encoded
		// because it is itself a query value.
		String login_query = "https://oauth.vk.com/authorize?client_id=" + app_id + "&scope=" + scope
				+ "&display=mobile&response_type=token&redirect_uri=https%3A%2F%2Foauth.vk.com%2Fblank.html";

		Logger.info("[VK] start login...");
		new HttpDialog(activity, login_query, new HttpDialog.HttpDialogListener() {
			public void onComplete(Bundle values)
			{
				// Stored before the profile request, because call reads the token from this field.
				social_access_token = values.getString("access_token");
				requestUserProfile(values.getString("user_id"));
			}

			public void onCancel()
			{
				Logger.error("[VK] login is canceled");
				onLoginError(sqc_network_error_dialog_canceled);
			}

			public void onError(String e)
			{
				Logger.error("[VK] login dialog error: " + e);
				onLoginError(sqc_network_error_dialog_error);
			}

			public void onSocNetworkError(String e)
			{
				Logger.error("[VK] login refused: " + e);
				onLoginError(sqc_network_error_socnet_error);
			}
		}, 7, useDevServer()).show();
		return true;
	}

	/**
	 * The user's own profile, then the game server's signature for that user and token.
	 * RequestSqSignatureTask ends the login with onLoginComplete or onLoginError.
	 */
	private void requestUserProfile(String user_id)
	{
		login_task = new ApiTask()
		{
			void onResult(Object response, int error)
			{
				// An empty list fails the login even with error 0; for example, an empty array
				// answer ends the login with sqc_network_error_socnet_error.
				List<UserProfile> profiles = parseProfiles(response);
				if (profiles.isEmpty())
				{
					onLoginError(error != 0 ? error : sqc_network_error_socnet_error);
					return;
				}
				// users.get was asked for this one id, so the first profile is the user's.
				userProfile = profiles.get(0);

				StringBuilder sb = new StringBuilder(authenticate_server);
				sb.append("/get_sq_sig?api=VK&uid=");
				sb.append(userProfile.getUserID());
				sb.append("&access_token=");
				sb.append(social_access_token);
				Logger.info("[VK] request SQ signature");

				// Replacing login_task keeps deInit aimed at the request still pending.
				login_task = new RequestSqSignatureTask();
				login_task.execute(sb.toString());
			}
		};
		call("users.get", "uids=" + user_id + "&fields=" + PROFILE_FIELDS, login_task);
	}

	@Override
	protected void onLoginComplete()
	{
		// Set before the base callback runs and cleared on any failed step, so the flag matches
		// the last login outcome.
		isLogged = true;
		super.onLoginComplete();
	}

	@Override
	protected void onLoginError(int error)
	{
		isLogged = false;
		super.onLoginError(error);
	}

	/**
	 * Drops the web session too, so that the next login dialog asks for an account again.
	 */
	@Override
	public boolean logout()
	{
		Logger.info("[VK] start logout");
		isLogged = false;
		social_access_token = null;
		CookieManager.getInstance().removeAllCookie();
		// sync runs before onLogoutComplete, so the cookie store is already cleared when the
		// logout is reported.
		CookieSyncManager.getInstance().sync();
		onLogoutComplete();
		return true;
	}

	@Override
	public boolean isLogged()
	{
		return isLogged;
	}

	@Override
	public boolean queryFriends()
	{
		if (!isLogged)
			return false;

		Logger.info("[VK] query friends...");
		call("friends.get", "fields=" + PROFILE_FIELDS, new ApiTask()
		{
			void onResult(Object response, int error)
			{
				if (error != 0)
				{
					onQueryFriendsError(error);
					return;
				}
				// The list is replaced, not appended to, and friends.get is one request with no
				// paging, so a repeated query holds only the latest answer.
				friendsProfiles = parseProfiles(response);
				onQueryFriendsComplete();
			}
		});
		return true;
	}

	@Override
	public boolean requestUsersProfiles(String ids_str, long query_id)
	{
		if (!isLogged)
			return false;

		final String request_id = Long.toString(query_id);
		call("users.get", "uids=" + ids_str + "&fields=" + PROFILE_FIELDS, new ApiTask()
		{
			void onResult(Object response, int error)
			{
				if (error != 0)
					onUsersProfilesRequestError(error, request_id);
				else
					onUsersProfilesRequestComplete(parseProfiles(response), request_id);
			}
		});
		return true;
	}

	/**
	 * The message on the wall of the target user, or on the user's own wall when none is given.
	 * The image is not sent.
	 */
	@Override
	public boolean sendToWall(HashMap<String, String> values, int[] image_data, int image_width, int image_height)
	{
		// Without a message, the post is refused before any request, and false tells the caller
		// that no callback follows.
		String message = values.get("message");
		if (!isLogged || message == null)
			return false;

		String owner = values.get("user_id");
		// Only the message is encoded; for example, user_id 5 and the message "hi there" give
		// owner_id=5&message=hi%20there.
		call("wall.post", (owner != null ? "owner_id=" + owner + "&" : "") + "message=" + Uri.encode(message), new ApiTask()
		{
			void onResult(Object response, int error)
			{
				if (error != 0)
					onSendToWallError(error);
				else
					onSendToWallComplete();
			}
		});
		return true;
	}

	/**
	 * An invitation to the game, sent to that user by VK.
	 */
	@Override
	public boolean inviteFriend(String id, String message)
	{
		if (!isLogged)
			return false;

		call("apps.sendRequest", "type=invite&user_id=" + id + "&text=" + Uri.encode(message), new ApiTask()
		{
			void onResult(Object response, int error)
			{
				if (error != 0)
					onInviteFriendError(error);
				else
					onInviteFriendComplete();
			}
		});
		return true;
	}

	@Override
	public HashMap<String, String> getSocialRequest(boolean clear)
	{
		// No incoming request or target address is kept for VK, so these return null and an empty
		// string.
		return null;
	}

	@Override
	public String getTargetUrl()
	{
		return "";
	}

	@Override
	public int getFlags()
	{
		return NetworkFlags.sqc_network_flag_can_send_to_wall
				| NetworkFlags.sqc_network_flag_can_invite_friends
				| NetworkFlags.sqc_network_flag_can_have_friends
				| NetworkFlags.sqc_network_flag_can_enum_user
				| NetworkFlags.sqc_network_flag_can_reset_login;
	}

	@Override
	public void deInit()
	{
		// The pending step of the login does not call back after deinit.
		if (login_task != null)
		{
			login_task.cancel(true);
			login_task = null;
		}
	}
}

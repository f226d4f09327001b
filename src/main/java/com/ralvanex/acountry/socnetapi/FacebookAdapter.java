/*
 * Drives the Facebook login and social calls for the engine. login has the delegate sign in, then
 * chains a Graph request for the user's own profile and a game-server signature request; each step
 * is kept in login_task so that deInit can cancel whichever is in flight. Every other call checks
 * isLogged, starts an asynchronous Graph request or delegate dialog and returns true; the outcome
 * comes later through the base class's complete or error callbacks. The access token is read from
 * the SDK each time a request address is built.
 */
package com.ralvanex.acountry.socnetapi;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.WebDialog;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Facebook through FacebookDelegate: the delegate logs in and shows the dialogs, and this adapter
 * asks the Graph API for profiles and the game server for its signature.
 */
public class FacebookAdapter extends NetworkAdapter
{
	/** The Graph API address. */
	static String graphUrl = "https://graph.facebook.com/";

	/**
	 * The same field list goes into every Graph request, so UserProfile.parseFacebookProfile
	 * always sees the same shape for the user, for friends and for other users.
	 */
	private static final String PROFILE_FIELDS = "id,name,first_name,last_name,gender,picture,location,email";

	/**
	 * Kept from login until the profile arrives, because the signature request is built inside the
	 * profile callback.
	 */
	private String authenticate_server;
	/**
	 * The login request in flight: the profile task first, then the signature task that replaces
	 * it.
	 */
	private HttpRequestTask login_task;

	FacebookAdapter(ACountry activity, NetworkFactory factory)
	{
		super(activity, factory);

		Logger.info("[FACEBOOK] create adapter");

		friendsProfiles = new ArrayList<UserProfile>();
	}

	/**
	 * A Graph API request. A failed request, or an answer that carries "error", reaches onResult
	 * with a negative code and the object it got, if any.
	 */
	private abstract class GraphRequestTask extends HttpRequestTask
	{
		abstract void onResult(JSONObject obj, int error);

		@Override
		protected void onPostExecute(JSONResponce result)
		{
			JSONObject obj = result.getJSONObject();
			int error = result.getErrorCode();
			// A transport success still counts as a failure when the body is missing or holds an
			// error key; for example, code 0 with an error body becomes
			// sqc_network_error_socnet_error, and the body is still passed on.
			if (error == 0 && (obj == null || obj.has("error")))
				error = sqc_network_error_socnet_error;
			if (error != 0)
				Logger.error("[FACEBOOK] graph request error: " + error + " " + obj);
			onResult(obj, error);
		}
	}

	/**
	 * The outcome of a dialog: 0 when it returned a post or a request, canceled when the user
	 * closed it or sent nothing, otherwise the dialog error.
	 */
	private abstract class DialogListener implements WebDialog.OnCompleteListener
	{
		abstract void onResult(int error);

		public void onComplete(Bundle values, FacebookException error)
		{
			if (error == null && (values.containsKey("post_id") || values.containsKey("request")))
				onResult(0);
			else if (error == null || error instanceof FacebookOperationCanceledException)
				onResult(sqc_network_error_dialog_canceled);
			else
			{
				Logger.error("[FACEBOOK] dialog error: " + error.getMessage());
				onResult(sqc_network_error_dialog_error);
			}
		}
	}

	/**
	 * Needs a current SDK token, because a null one throws here; callers reach this only after a
	 * delegate login or an isLogged check.
	 */
	private static String token()
	{
		return AccessToken.getCurrentAccessToken().getToken();
	}

	@Override
	public void setAppID(String app_id)
	{
		super.setAppID(app_id);
		// The delegate gets the same id and the dev-server choice, so the SDK and this adapter use
		// one app.
		ACountry.facebookDelegate.setAppID(app_id, useDevServer());
	}

	@Override
	public boolean login(String authentication_server)
	{
		authenticate_server = authentication_server;
		// The config is read only when no id has been set yet; later logins reuse the stored one.
		if (appID == null)
			setAppID(GameConfig.getSocNetAdapterPreferences("fb", useDevServer()).getString("app_id"));

		// The delegate counts any token as an open session; an expired one is dropped so that a
		// new login starts.
		if (ACountry.facebookDelegate.isLogged() && !ACountry.facebookDelegate.isAccessTokenValid())
		{
			Logger.info("[FACEBOOK] the token has expired, log in again");
			ACountry.facebookDelegate.logout();
		}

		Logger.info("[FACEBOOK] start login...");
		ACountry.facebookDelegate.login(new FacebookDelegate.LoginListener()
		{
			public void onComplete()
			{
				// At this point the SDK only holds a token; the adapter's login ends after the
				// profile and signature requests.
				requestUserProfile();
			}

			public void onCancel()
			{
				Logger.error("[FACEBOOK] login is canceled");
				onLoginError(sqc_network_error_dialog_canceled);
			}

			public void onError(int code)
			{
				Logger.error("[FACEBOOK] login error: " + code);
				onLoginError(code);
			}
		}, useDevServer());
		// true only means the login has started; the result arrives through onLoginComplete or
		// onLoginError.
		return true;
	}

	/**
	 * The user's own profile, then the game server's signature for that user and token.
	 * RequestSqSignatureTask ends the login with onLoginComplete or onLoginError.
	 */
	private void requestUserProfile()
	{
		login_task = new GraphRequestTask()
		{
			void onResult(JSONObject obj, int error)
			{
				if (error != 0)
				{
					onLoginError(error);
					return;
				}
				userProfile = UserProfile.parseFacebookProfile(obj);

				StringBuilder sb = new StringBuilder(authenticate_server);
				sb.append("/get_sq_sig?api=FB&uid=");
				sb.append(userProfile.getUserID());
				sb.append("&access_token=");
				sb.append(token());
				Logger.info("[FACEBOOK] request SQ signature");

				// Replacing login_task keeps deInit aimed at the request still pending.
				login_task = new RequestSqSignatureTask();
				login_task.execute(sb.toString());
			}
		};
		login_task.execute(graphUrl + "me?fields=" + PROFILE_FIELDS + "&access_token=" + token());
	}

	@Override
	protected void onLoginComplete()
	{
		// The flag is set before the base callback runs, and cleared on any failed step, so it
		// always matches the last login outcome.
		isLogged = true;
		super.onLoginComplete();
	}

	@Override
	protected void onLoginError(int error)
	{
		isLogged = false;
		super.onLoginError(error);
	}

	@Override
	public boolean logout()
	{
		Logger.info("[FACEBOOK] start logout");
		ACountry.facebookDelegate.logout();
		// The delegate logout and the flag reset both happen before onLogoutComplete, and logout
		// always reports success.
		isLogged = false;
		onLogoutComplete();
		return true;
	}

	/**
	 * Logged in once the login has reached the engine, for as long as the delegate holds a token.
	 */
	@Override
	public boolean isLogged()
	{
		return isLogged && ACountry.facebookDelegate.isLogged();
	}

	@Override
	public boolean queryFriends()
	{
		if (!isLogged())
			return false;

		Logger.info("[FACEBOOK] query friends...");
		// Cleared before the first page, so a repeated query does not append to the last result.
		friendsProfiles.clear();
		queryFriendsPage(graphUrl + "me/friends?fields=" + PROFILE_FIELDS + "&access_token=" + token());
		return true;
	}

	/**
	 * One page of friends; the page's "paging.next" address gives the next one.
	 */
	private void queryFriendsPage(String url)
	{
		new GraphRequestTask()
		{
			void onResult(JSONObject obj, int error)
			{
				if (error != 0)
				{
					// An error on any page ends the query, while the profiles from earlier pages
					// stay in friendsProfiles.
					onQueryFriendsError(error);
					return;
				}
				JSONArray data = obj.optJSONArray("data");
				for (int i = 0; data != null && i < data.length(); i++)
					friendsProfiles.add(UserProfile.parseFacebookProfile(data.optJSONObject(i)));

				JSONObject paging = obj.optJSONObject("paging");
				String next = paging == null ? "" : paging.optString("next");
				// Paging stops on an empty page as well as on a missing next address; for example,
				// 25 friends with a next link fetch page two, and an empty page two then completes
				// with 25 profiles.
				if (data != null && data.length() > 0 && next.length() > 0)
					queryFriendsPage(next);
				else
					onQueryFriendsComplete();
			}
		}.execute(url);
	}

	@Override
	public boolean requestUsersProfiles(String ids_str, long query_id)
	{
		if (!isLogged())
			return false;

		// The callbacks report this string back so the engine can match each answer to its query.
		final String request_id = Long.toString(query_id);
		// The answer holds one profile under each requested id.
		new GraphRequestTask()
		{
			void onResult(JSONObject obj, int error)
			{
				if (error != 0)
				{
					onUsersProfilesRequestError(error, request_id);
					return;
				}
				List<UserProfile> users_profiles = new ArrayList<UserProfile>();
				// Each top-level key is one requested id, so ids "1,2" give two profiles, and an
				// id missing from the answer gives none.
				for (Iterator<String> it = obj.keys(); it.hasNext();)
					users_profiles.add(UserProfile.parseFacebookProfile(obj.optJSONObject(it.next())));
				onUsersProfilesRequestComplete(users_profiles, request_id);
			}
		}.execute(graphUrl + "?ids=" + ids_str + "&fields=" + PROFILE_FIELDS + "&access_token=" + token());
		return true;
	}

	/**
	 * The feed dialog with the engine's values as its parameters; the target user and the icon
	 * go under the dialog's names too. The image is not sent.
	 */
	@Override
	public boolean sendToWall(HashMap<String, String> values, int[] image_data, int image_width, int image_height)
	{
		if (!isLogged())
			return false;

		Bundle params = new Bundle();
		// All engine values are copied under their own names first, so the renamed entries below
		// are added alongside user_id and icon, not in their place.
		for (String key : values.keySet())
			params.putString(key, values.get(key));
		if (values.get("user_id") != null)
			params.putString("to", values.get("user_id"));
		if (values.get("icon") != null)
			params.putString("picture", values.get("icon"));

		ACountry.facebookDelegate.dialog("feed", params, null, new DialogListener()
		{
			void onResult(int error)
			{
				if (error == 0)
					onSendToWallComplete();
				else
					onSendToWallError(error);
			}
		});
		return true;
	}

	/**
	 * The request dialog to that user, or to friends the user picks when no id is given.
	 */
	@Override
	public boolean inviteFriend(String id, String message)
	{
		if (!isLogged())
			return false;

		Bundle params = new Bundle();
		params.putString("message", message);
		// An empty string counts as no id, and then the dialog lets the user pick the recipients.
		if (!TextUtils.isEmpty(id))
			params.putString("to", id);

		ACountry.facebookDelegate.dialog("apprequests", params, null, new DialogListener()
		{
			void onResult(int error)
			{
				if (error == 0)
					onInviteFriendComplete();
				else
					onInviteFriendError(error);
			}
		});
		return true;
	}

	@Override
	public HashMap<String, String> getSocialRequest(boolean clear)
	{
		return ACountry.facebookDelegate.getSocialRequest(clear);
	}

	@Override
	public String getTargetUrl()
	{
		return ACountry.facebookDelegate.getTargetUrl();
	}

	@Override
	public int getFlags()
	{
		// Unlike the SQ adapter, no tutorial flag: only wall, invites, friends, user lookup and
		// login reset.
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

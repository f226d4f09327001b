/*
 * Connects the game's social network layer to Google Play Games and Google+ through the activity's
 * Google Play services object. Login is moved onto the UI thread. A user profile is then built
 * from the Plus person or, failing that, the Games player, and the outcome is reported through the
 * base class callbacks. After login the adapter registers a game request listener and loads
 * inbound and outbound wish requests; accepted inbound requests and newly seen outbound ones go to
 * handleRequest, which either reports an invite result or stores an incoming social request.
 * Friends come from paged Plus loads that collect into friendsProfiles, and achievements and
 * scores go to the Games API.
 */
package com.ralvanex.acountry.socnetapi;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.google.gson.Gson;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Globals;
import com.ralvanex.acountry.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayServicesAdapter extends NetworkAdapter {
	public GooglePlayServicesAdapter(ACountry activity, NetworkFactory network_factory) {
        super(activity, network_factory);

        Logger.info("[GooglePlayServices] create adapter");
	}

	@Override
	public int getFlags() {
        // Capabilities are OR-ed into one bit mask, so a single capability can be tested with a
        // bitwise AND against the returned value.
        return NetworkFlags.sqc_network_flag_can_invite_friends
                | NetworkFlags.sqc_network_flag_can_have_friends
                | NetworkFlags.sqc_network_flag_can_enum_user
                | NetworkFlags.sqc_network_flag_can_have_neighbor
                | NetworkFlags.sqc_network_flag_able_to_start_tutorial
                | NetworkFlags.sqc_network_flag_can_reset_login
                | NetworkFlags.sqc_network_flag_has_social_leaderboard
                | NetworkFlags.sqc_network_flag_has_social_achievment
                | NetworkFlags.sqc_network_flag_can_post_social_score;
	}

	@Override
	public boolean checkUID(String uid) {
        // A numeric uid is valid only when it is positive, so "42" passes while "0" and "-7" fail.
        // Anything that does not parse as a long is caught and accepted when non-empty, including
        // text such as "abc" and digit strings too long for a long. Null also throws
        // NumberFormatException there and is rejected, because TextUtils.isEmpty(null) is true.
        boolean result;
        try {
            long longUid = Long.parseLong(uid);
            result = longUid > 0;
        }
        catch (NumberFormatException e) {
            result = !TextUtils.isEmpty(uid);
        }
        return result;
	}

    @Override
    public void deInit() {
    }

    /**
     * Returns null without calling the Games API when the Games client is not connected;
     * handleRequest drops the request when this is null.
     */
    Player getCurrentPlayer() {
        Player current_player = null;
        if (activity.getGooglePlayServices().isConnectedGames()) {
            current_player = Games.Players.getCurrentPlayer(activity.getGooglePlayServices().getGoogleApiClient());
        }
        return current_player;
    }

    /**
     * Returns null when the Plus client is not connected; handleRequest accepts that and logs an
     * empty person id instead.
     */
    Person getCurrentPerson() {
        Person current_person = null;
        if (activity.getGooglePlayServices().isConnectedPlus()) {
            current_person = Plus.PeopleApi.getCurrentPerson(activity.getGooglePlayServices().getGoogleApiClient());
        }
        return current_person;
    }

	@Override
	public boolean isLogged() {
        return activity.getGooglePlayServices().isLogged();
    }

	@Override
	public boolean login(String authenticate_server) {

        // The no-argument Handler binds to the Looper of the calling thread, so login must be
        // called from a thread that has one, or the constructor throws.
        Handler timerHandler = new Handler();
        Runnable timerRunnable = new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginInternal();
                    }
                });
            }
        };
        // Even with zero delay the work runs on a later pass of the looper and then hops to the UI
        // thread, so login returns true at once and the real outcome arrives later through
        // onLoginComplete or onLoginError.
        timerHandler.postDelayed(timerRunnable, 0);
        return true;
	}

	public void loginInternal() {
        // Success here does not finish the login: loadUserProfile must still find a Plus person or
        // Games player before onLoginComplete fires. Errors pass the service's code straight to
        // onLoginError.
        activity.getGooglePlayServices().login(new NetworkDelegate.LoginListener() {
            @Override
            public void onComplete() {
                Logger.info("[GooglePlayServices] login completed. Trying to load user profile.");
                loadUserProfile();
            }

            @Override
            public void onError(int error) {
                Logger.error("[GooglePlayServicesAdapter] login error: " + error);
                onLoginError(error);

            }
        });
    }

	@Override
	public boolean logout() {
        Logger.info("[GooglePlayServices] start logout");
        boolean result = true;

        // The result is known synchronously, so the logout callbacks have already fired when this
        // method returns.
        if (activity.getGooglePlayServices().logout(true))
            onLogoutComplete();
        else {
            onLogoutError(Globals.sqc_network_error_general_failure);
            result = false;
        }
        return result;
	}

	@Override
	public boolean sendScore(String leaderboard_id, int score) {
		// The completion or error callback fires in the same call, based only on the boolean
		// returned by the service object.
		if (activity.getGooglePlayServices().sendScore(leaderboard_id, score))
        {
            onSendScoreComplete();
            return true;
        }
        else {
            // The failure code is the same one reported when no friends could be loaded.
            onSendScoreError(sqc_network_error_socnet_error);
            return false;
        }
    }

    @Override
    public boolean queryFriends() {
        // friendsProfiles is reset before the first page is requested, so the pages handled by
        // LoadPlusFriendsListener fill a fresh list; the null page token asks for the first page.
        // True means the load was started, not finished. Without a connected Plus client nothing
        // is started, no callback fires and false is returned.
        boolean result = false;
        if (activity.getGooglePlayServices().isConnectedPlus()) {
            friendsProfiles = new ArrayList<UserProfile>();
            Plus.PeopleApi.loadVisible(activity.getGooglePlayServices().getGoogleApiClient(), 0, null)
                    .setResultCallback(new LoadPlusFriendsListener());
            result = true;
            Logger.info("[GooglePlayServices] querying friends from plus client");
        }
        else Logger.info("[GooglePlayServices] can't query friends. No connected clients");
        return result;
    }

    @Override
    public boolean inviteFriend(String userId, String message) {
        boolean result;
        // A null id is rejected before reaching the service object; otherwise the result is
        // whatever that object returns, with this adapter passed along.
        if(userId == null) {
            Logger.error("[GooglePlayServices] inviteFriend: userId is null");
            result = false;
        }
        else {
            result = activity.getGooglePlayServices().inviteFriend(userId, message, this);
        }
        return result;
    }

    @Override
    public boolean setSocnetNoLoginFlag(boolean set) {
        // Always returns true; the flag is stored on the service object and read back by
        // getSocnetNoLoginFlag.
        activity.getGooglePlayServices().setFlagLoginCancel(set);
        return true;
    }

    @Override
    public boolean getSocnetNoLoginFlag() {
        return activity.getGooglePlayServices().getFlagLoginCancel();
    }

    @Override
    public boolean syncAchievements(String achievement_ids) {
        boolean result = false;
        GoogleApiClient game_client = activity.getGooglePlayServices().getGoogleApiClient();
        // A missing client and a disconnected one both return false without parsing the input
        // string.
        if (game_client == null)
            Logger.info("[GooglePlayServices] syncAchievement have no game client");
        else if (!game_client.isConnected())
            Logger.info("[GooglePlayServices] syncAchievement not connected");
        else {
            try {
                Gson gson = new Gson();
                // The input must be a JSON array of strings such as ["ach_a","ach_b"]. Malformed
                // JSON throws and is caught below. An empty string or the literal null makes Gson
                // return null, so the loop throws a NullPointerException that the same catch turns
                // into false.
                String[] ids = gson.fromJson(achievement_ids, String[].class);

                for (String achievementId : ids) {
                    // unlock does not wait for the server, so true means every unlock was issued,
                    // not that the server confirmed it.
                    Games.Achievements.unlock(game_client, achievementId);
                }
                result = true;
            }
            catch (Exception ex) {
                Logger.info("[GooglePlayServices] synchronizing achievements exception: " + ex.toString());
            }
        }
        return result;
    }

    @Override
    public boolean sendAchievement(HashMap<String, String> values) {
        boolean result = false;
        Logger.info("[GooglePlayServices] start send achievement");
        GoogleApiClient game_client = activity.getGooglePlayServices().getGoogleApiClient();
        if (game_client == null)
            Logger.info("[GooglePlayServices] sendAchievement have no game client");
        else if (!game_client.isConnected())
            Logger.info("[GooglePlayServices] sendAchievement not connected");
        else {
            try {
                // Three keys are read from values: og_action, og_object and
                // android_item_type_name. A missing action or object only logs and returns false.
                String og_action = values.get("og_action");
                if (og_action == null)
                    Logger.info("[GooglePlayServices] sendAchievement empty action");
                else {
                    String og_object = values.get("og_object");
                    if (og_object == null)
                        Logger.info("[GooglePlayServices] sendAchievement empty object");
                    else {
                        Logger.info("[GooglePlayServices] sendAchievement action: " + og_action + ", object: " + og_object);

                        // Only the pair obtain and badge unlocks anything. For example, og_action
                        // obtain, og_object badge and android_item_type_name X unlocks achievement
                        // X. Any other pair, such as obtain with coin, returns true without
                        // calling the Games API.
                        if (og_action.compareTo("obtain") == 0 &&
                                og_object.compareTo("badge") == 0) {
                            String achievementId = values.get("android_item_type_name");
                            if (achievementId == null)
                                Logger.info("[GooglePlayServices] sendAchievement achievement id is empty");
                            else {
                                Games.Achievements.unlock(game_client, achievementId);
                                Logger.info("[GooglePlayServices] achievement '" + achievementId + "' is unlocked");

                                result = true;
                            }
                        }
                        else result = true;
                    }
                }
            }
            catch (Exception ex) {
                Logger.info("[GooglePlayServices] unlock achievement exception: " + ex.toString());
            }
        }

        return result;
    }

    @Override
    public boolean sendToWall(HashMap<String, String> values, int[] icon, int width, int height) {
        return false;
    }

    @Override
    public boolean requestUsersProfiles(String ids_str, long query_id) {
        return false;
    }

    @Override
    public boolean canShowSettings() {
        return true;
    }

    @Override
    public boolean showSettings() {
        boolean result;
        // The same activity null check guards all four show methods; when the activity exists, the
        // service object's own result is returned.
        if (activity == null) {
            Logger.error("[GooglePlayServices] showSettings activity is null.");
            result = false;
        }
        else {
           result = activity.getGooglePlayServices().showSettings(this);
        }
        return result;
    }

    @Override
    public boolean showLeaderboards() {
        boolean result;
        if (activity == null) {
            Logger.error("[GooglePlayServices] showLeaderboards activity is null.");
            result = false;
        }
        else {
            result = activity.getGooglePlayServices().showLeaderboards(this);
        }
        return result;
    }

    @Override
    public boolean showAchievments() {
        boolean result;
        if (activity == null) {
            Logger.error("[GooglePlayServices] showAchievments activity is null.");
            result = false;
        }
        else {
            result = activity.getGooglePlayServices().showAchievments(this);
        }
        return result;
    }

    @Override
    public boolean showInviteFriends(String userIdFrom, String msg) {
        boolean result;
        if (activity == null) {
            Logger.error("[GooglePlayServices] showInviteFriends activity is null.");
            result = false;
        }
        else {
            result = activity.getGooglePlayServices().showInviteFriends(userIdFrom, msg, this);
        }
        return result;
    }

    public boolean isDebugBuild() throws Exception {
        PackageManager pm = activity.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
        int packageFlags = pi.applicationInfo.flags;
        // The debuggable bit is read from the installed package's ApplicationInfo. getPackageInfo
        // throws PackageManager.NameNotFoundException when the package is not found, and that
        // checked exception passes to the caller.
        return (packageFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

	@Override
	public boolean queryRequests() {
		return false;
	}

	@Override
	public String getRequests() {
		return "";
	}

	@Override
	public HashMap<String, String> getSocialRequest(boolean doClear) {
		// Reads from the same service object that handleRequest gives incoming requests to through
		// addSocialRequest; doClear is passed through unchanged.
		return activity.getGooglePlayServices().getSocialRequest(doClear);
	}

	@Override
	public boolean removeSocialRequest(HashMap<String, String> request){
		return false;
	}
	@Override
    public String getTargetUrl() {
		return "";
	}

	void loadUserProfile() {

        // Plus is tried first, and the Games player is used only when Plus is not connected or its
        // person cannot be loaded. Whichever succeeds replaces userProfile.
        boolean loadResult = false;
        if (activity.getGooglePlayServices().isConnectedPlus()) {
            Person person = Plus.PeopleApi.getCurrentPerson(activity.getGooglePlayServices().getGoogleApiClient());
            loadResult = loadPlusUser(person);
            if (loadResult)
                Logger.info("[GooglePlayServices] loaded user profile from plus client");
        }
        if (!loadResult) {
            if (activity.getGooglePlayServices().isConnectedGames()) {
                Player player = Games.Players.getCurrentPlayer(activity.getGooglePlayServices().getGoogleApiClient());
                loadResult = loadGameUser(player);
                if (loadResult)
                    Logger.info("[GooglePlayServices] loading user profile from game client");
            }
        }

        // With neither source available, the login is reported as a general failure even though
        // the service login itself completed.
        if (!loadResult) {
            Logger.info("[GooglePlayServices] can't get user profile. No connected clients");
            onLoginError(Globals.sqc_network_error_general_failure);
        }
        else {
            // onLoginComplete is overridden below, so this also registers the request listener and
            // starts both request loads before the base class is notified.
            onLoginComplete();
        }
	}

    public static UserProfile parseUserProfileGame(Player player) {
        UserProfile result = null;
        try {
            // The profile exists before any player field is read, so an exception partway through
            // still returns a partly filled profile. Null comes back only when construction or
            // empty() itself throws.
            result = new UserProfile();

            result.empty();

            result.setUserID(player.getPlayerId());
            result.setUserFirstName(player.getDisplayName());
            // Takes the avatar from the icon URI, while the Player overload of
            // parseUserProfilePlus reads getIconImageUrl; both pass it through formattedAvatar.
            if (player.hasIconImage())
                result.setAvatar(formattedAvatar(player.getIconImageUri().toString()));
        }
        catch(Exception e)  {
            Logger.error("[GooglePlayServices] parseUserProfileGame exception: " + e.getMessage());
        }
        return result;
    }

    UserProfile parseUserProfilePlus(Person person) {
        UserProfile result = null;
        try {
            result = new UserProfile();

            result.empty();

            // Each field is copied only when the Person reports it present. A structured name
            // fills both first and last names; the display name becomes the first name only when
            // there is no structured name.
            if (person.hasId()) result.setUserID(person.getId());
            if (person.hasName()) {
                result.setUserFirstName(person.getName().getGivenName());
                result.setUserLastName(person.getName().getFamilyName());
            }
            else if (person.hasDisplayName()) result.setUserFirstName(person.getDisplayName());
            if (person.hasNickname()) result.setUserAlias(person.getNickname());
            // Any gender value other than MALE is stored as female.
            if (person.hasGender()) result.setGender(person.getGender() == Person.Gender.MALE ? "male" : "female");
            if (person.hasImage() && person.getImage().hasUrl()) result.setAvatar(formattedAvatar(person.getImage().getUrl()));
            // The current location string is stored as the country exactly as given, without
            // parsing.
            if (person.hasCurrentLocation()) result.setCountry(person.getCurrentLocation());
        }
        catch(Exception e)  {
            Logger.error("[GooglePlayServices] parseUserProfilePlus exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Overload used by loadGameUser. It sets the same fields as parseUserProfileGame, but the
     * avatar comes from getIconImageUrl and is skipped when that is null or empty.
     */
    UserProfile parseUserProfilePlus(Player player) {
        UserProfile result = null;
        try {
            result = new UserProfile();
            result.empty();

            result.setUserID(player.getPlayerId());
            result.setUserFirstName(player.getDisplayName());
            if (!TextUtils.isEmpty(player.getIconImageUrl()))
                result.setAvatar(formattedAvatar(player.getIconImageUrl()));
        }
        catch(Exception e)  {
            Logger.error("[GooglePlayServices] parseUserProfileGames exception: " + e.getMessage());
        }
        return result;
    }

    static String formattedAvatar(String url) {
        // Drops any query string, replaces the first occurrence of https with http, and appends a
        // fixed size parameter. For example, an https URL ending in photo.jpg?sz=50 comes back as
        // the http form ending in photo.jpg?sz=100. replaceFirst takes a regular expression, but
        // https has no special characters, so it matches literally. A null url throws here, and
        // the parse methods catch that.
        String result = url;
        // truncate params
        int params_pos = result.indexOf("?");
        if (params_pos != -1)
            result = result.substring(0, params_pos);
        // replace https to http
        result = result.replaceFirst("https", "http");
        // set image size
        result += "?sz=100";

        return result;
    }

    // payload layout: user id bytes followed by a 16-byte signature
    private void getParsedGameRequestData(byte[] payload, String[] parsedData)
    {
        // The caller must pass a payload longer than the signature size and a parsedData array
        // with at least two slots. handleRequest checks the length first, since a shorter payload
        // would give the id array a negative size.
        int digit_size = GooglePlayServicesDelegate.CLIENT_INVITE_REQ_DIGIT_SIGN_SIZE;
        int len = payload.length;
        byte[] user_id_array = new byte[len - digit_size];
        byte[] sign_array = new byte[digit_size];
        System.arraycopy(payload, 0, user_id_array, 0, len - digit_size);
        System.arraycopy(payload, len - digit_size, sign_array, 0, digit_size);

        // For a payload of n bytes and signature size s, the first n minus s bytes become the user
        // id in slot 0 and the last s bytes the signature in slot 1. Both are decoded with the
        // platform default charset.
        String user_id_str = new String(user_id_array);
        String sign_str = new String(sign_array);

        parsedData[0] = user_id_str;
        parsedData[1] = sign_str;
    }

    /**
     * Sorts a request by its sender. When the current player sent it, it is treated as the result
     * of this player's own invite and reported with the recipients' ids. Otherwise it is an invite
     * from someone else and is queued on the service object as JSON. A missing sender, game main
     * or current player only logs.
     */
    private void handleRequest(GameRequest request) {
        Logger.info("[GooglePlayServices] OnRequestReceivedListener received ");
        GameMain game_main = activity.getGooglePlayServices().getGameMain();
        Player current_player = getCurrentPlayer();
        Player sender_player  = request.getSender();
        if (sender_player != null && game_main != null && current_player != null) {
            String current_player_id = current_player.getPlayerId();
            String sender_player_id  = sender_player.getPlayerId();
            String current_person_id    = "";
            Person current_person = getCurrentPerson();
            if (current_person != null)
                current_person_id = current_person.getId();

            byte[] payload = request.getData();
            // Besides the signature, the payload must hold at least one byte of user id; a payload
            // of exactly the signature size, or shorter, is only logged.
            if (payload.length > GooglePlayServicesDelegate.CLIENT_INVITE_REQ_DIGIT_SIGN_SIZE) {
                String[] parsedData = new String[2];
                getParsedGameRequestData(payload, parsedData);
                Logger.info("[GooglePlayServices] OnRequestReceivedListener CurrentPlayerId: " + current_player_id + " CurrentPersonId: " + current_person_id + " SenderPlayerId: " + sender_player_id + " ParsedData: " + parsedData[0]);
                // Games player ids are compared here; the Plus person id is only logged.
                if (current_player_id.equals(sender_player_id)) {//Handle Response
                    List<Player>      recipients = request.getRecipients();
                    JSONArray         array      = new JSONArray();
                    // The recipients become a JSON object such as {"recipients":["p1","p2"]}, and
                    // an empty list gives {"recipients":[]}. The signature from the payload is
                    // passed with it to onShowInviteFriendComplete.
                    if (recipients.size() > 0) {
                        for (Player recipient: recipients) {
                            String rec_id = recipient.getPlayerId();
                            array.put(rec_id);
                        }
                    }
                    final JSONObject obj = new JSONObject();
                    try {
                        obj.put("recipients", array);
                        onShowInviteFriendComplete(obj.toString(), parsedData[1]);
                    } catch (JSONException e){
                        Logger.error("[GooglePlayServices] OnRequestReceivedListener unable to make json for invite_complete ");
                    }
                    Logger.info("[GooglePlayServices] OnRequestReceivedListener onRequestReceived list of recipients " + obj.toString());
                }
                else { //Handle Request
                    // The queued string has the form {"digit_sign":signature,"sender":id}, where
                    // the id is the one carried in the payload, not the sender's player id.
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("digit_sign", parsedData[1]);
                        obj.put("sender", parsedData[0]);
                        activity.getGooglePlayServices().addSocialRequest(obj.toString());
                        Logger.info("[GooglePlayServices] onRequestReceived  on app start ");
                    } catch (JSONException e){
                        Logger.error("[GooglePlayServices] OnRequestReceivedListener unable to create json for invite_response ");
                    }
                }
            }
            else Logger.error("[GooglePlayServices] OnRequestReceivedListener onRequestReceived   payload of received request is less than needed");
        }
        else Logger.error("[GooglePlayServices] OnRequestReceivedListener GameMain in null");
    }

    private final ResultCallback<Requests.LoadRequestsResult> mLoadInboundRequestsCallback =
            new ResultCallback<Requests.LoadRequestsResult>() {
                @Override
                public void onResult(Requests.LoadRequestsResult result) {
                    int wishCount = 0;
                    // The wish type here matches the type passed to loadRequests and the type
                    // handled after accepting. The buffer is copied into a list before it is
                    // accepted.
                    GameRequestBuffer buf = result.getRequests(GameRequest.TYPE_WISH);
                    if (buf != null) {
                        wishCount = buf.getCount();
                    }

                    // A null or empty buffer leaves nothing to accept, so no accept call is made
                    // and only the count is logged.
                    if (wishCount > 0) {
                        ArrayList<GameRequest> requests
                                = new ArrayList<GameRequest>();
                        for (GameRequest gr : buf) {
                            requests.add(gr);
                        }
                        handleInboundRequests(requests);
                    }

                    Logger.info("[GooglePlayServices] Called back after you load the " +
                                     "current INBOUND requests, wishCount: " + wishCount);
                }
            };

    /**
     * Keeps the number of outbound wishes the server reported last time in
     * lastOutboundWishCountFromServer and passes only the newer entries to handleRequest.
     */
    private final ResultCallback<Requests.LoadRequestsResult> mLoadOutboundRequestsCallback =
            new ResultCallback<Requests.LoadRequestsResult>() {
                @Override
                public void onResult(Requests.LoadRequestsResult result) {
                    int wishCount = 0;
                    GameRequestBuffer buf = result.getRequests(GameRequest.TYPE_WISH);
                    if (buf != null) {
                        wishCount = buf.getCount();
                    }

                    // The first load after the field's start value of -1 only records a baseline
                    // and handles nothing, so outbound wishes that already exist at that point are
                    // not reported.
                    if (-1 == lastOutboundWishCountFromServer) {
                        lastOutboundWishCountFromServer = wishCount;
                    }
                    else {
                        // only the requests beyond the previously known count are new
                        if (wishCount > lastOutboundWishCountFromServer) {
                            // Positions count from 1, so with a previous count of 2 and a new
                            // count of 4 the entries at positions 3 and 4 are handled. When the
                            // count falls, for example from 4 to 3, nothing is handled and the
                            // lower count becomes the new baseline.
                            int current = 1;
                            for (GameRequest gr : buf) {
                                if (current > lastOutboundWishCountFromServer) {
                                    handleRequest(gr);
                                }
                                ++current;
                            }
                        }
                        lastOutboundWishCountFromServer = wishCount;
                    }

                    Logger.info("[GooglePlayServices] Called back after you load the " +
                            "current OUTBOUND requests, wishCount: " + wishCount);
                }
    };

    private void updateInboundRequestCounts() {
        // The direction argument is 0 here and 1 in updateOutboundRequestCounts; apart from that
        // and the callback that receives the result, the two loads are identical. The client is
        // read from the service object at call time.
        PendingResult<Requests.LoadRequestsResult> result_in = Games.Requests.loadRequests(
                activity.getGooglePlayServices().getGoogleApiClient(),
                0,
                GameRequest.TYPE_WISH,
                0);

        result_in.setResultCallback(mLoadInboundRequestsCallback);
    }

    /**
     * Starts at -1 so the outbound callback can tell its first load from later ones; nothing in
     * this class sets it back to -1, including logout.
     */
    int lastOutboundWishCountFromServer = -1;
    public void updateOutboundRequestCounts() {
        PendingResult<Requests.LoadRequestsResult> result_out = Games.Requests.loadRequests(
                activity.getGooglePlayServices().getGoogleApiClient(),
                1,
                GameRequest.TYPE_WISH,
                0);

        result_out.setResultCallback(mLoadOutboundRequestsCallback);
    }

    void handleInboundRequests(ArrayList<GameRequest> requests) {
        // A null list is ignored; any other list is passed on for acceptance as a whole.
        if (requests != null) {
            acceptInboundRequests(requests);
        }
    }

    private void acceptInboundRequests(final ArrayList<GameRequest> requests) {
        // The map lets the accept callback find each GameRequest again from the ids the server
        // returns; ids not in the map are skipped by the containsKey check.
        ArrayList<String> requestIds
                = new ArrayList<String>();
        final HashMap<String, GameRequest> gameRequestMap =
                new HashMap<String, GameRequest>();

        for (GameRequest request : requests) {
            String requestId = request.getRequestId();
            requestIds.add(requestId);
            gameRequestMap.put(requestId, request);
        }

        PendingResult<Requests.UpdateRequestsResult> result =
                Games.Requests.acceptRequests(activity.getGooglePlayServices().getGoogleApiClient(), requestIds);

        // Only ids with an outcome of 0 are handled, and only wish requests reach handleRequest;
        // other types are accepted but otherwise ignored.
        result.setResultCallback(new ResultCallback<Requests.UpdateRequestsResult>() {
            @Override
            public void onResult(Requests.UpdateRequestsResult result) {
                Set<String> requests
                        = result.getRequestIds();
                for (String requestId : requests) {
                    if (gameRequestMap.containsKey(requestId)
                            && result.getRequestOutcome(requestId) == 0) {

                        switch (gameRequestMap.get(requestId).getType()) {
                            case GameRequest.TYPE_WISH:
                                handleRequest(gameRequestMap.get(requestId));
                                break;
                            default:
                                break;
                        }

                        // A new inbound load starts for every accepted id, including non-wish
                        // ones, so accepting several requests in one batch starts several loads.
                        updateInboundRequestCounts();
                    }
                }
            }
        });
    }

    /**
     * Registered in onLoginComplete and unregistered in onLogoutComplete; request types other than
     * gift and wish are ignored.
     */
    private OnRequestReceivedListener mRequestListener = new OnRequestReceivedListener() {
        @Override
        public void onRequestReceived(GameRequest request) {
            // Receiving a gift or a wish does not handle it directly. It triggers reloads
            // of both directions, and the load callbacks decide what gets handled.
            switch (request.getType()) {
                case GameRequest.TYPE_GIFT:
                case GameRequest.TYPE_WISH:
                    updateInboundRequestCounts();
                    updateOutboundRequestCounts();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRequestRemoved(String requestId) {
            Logger.info("[GooglePlayServices] onRequestRemoved - Handle removal of incoming request; for example, if the " +
                             "sending user cancelled the request. RequestId: " + requestId);
        }
    };

    @Override
    protected void onLoginComplete() {
        // The listener is registered first. Requests already held by the service object before
        // login are then accepted and cleared, so the same list is not accepted again later.
        Games.Requests.registerRequestListener(activity.getGooglePlayServices().getGoogleApiClient(), mRequestListener);

        if (activity.getGooglePlayServices().hasRequests()) {
            handleInboundRequests(activity.getGooglePlayServices().getRequests());
            activity.getGooglePlayServices().clearRequests();
        }

        // The first outbound load started here sets the baseline in the outbound callback; the
        // base class is notified last.
        updateInboundRequestCounts();
        updateOutboundRequestCounts();

        super.onLoginComplete();
    }

    @Override
    protected void onLogoutComplete() {
        // The base class is notified first, and the listener is unregistered only when the Games
        // client is connected.
        super.onLogoutComplete();
        if (activity.getGooglePlayServices().isConnectedGames()) {
            Games.Requests.unregisterRequestListener(activity.getGooglePlayServices().getGoogleApiClient());
        }
    }

    /**
     * Replaces userProfile with the parsed person and returns true. A null person leaves
     * userProfile unchanged and returns false. If the parser returned null, the log line would
     * throw, be caught, and also give false.
     */
    protected boolean loadPlusUser(Person person) {
        boolean result = false;
        if (person != null) {
            try {
                this.userProfile = parseUserProfilePlus(person);

                Logger.info("[GooglePlayServices] user profile is loaded: " + this.userProfile.toString());
                result = true;
            }
            catch (Exception ex) {
                Logger.error("[GooglePlayServices] loadPlusUser exception: " + ex.getMessage());
            }
        } else
            Logger.info("[GooglePlayServices] loadPlusUser: Profile information for the current user is unavailable.");
        return result;
    }

    /**
     * Same contract as loadPlusUser, but for a Games player, parsed by the Player overload of
     * parseUserProfilePlus.
     */
    protected boolean loadGameUser(Player player) {
        boolean result = false;
        if (player != null) {
            try {
                this.userProfile = parseUserProfilePlus(player);

                Logger.info("[GooglePlayServices] player profile is loaded: " + this.userProfile.toString());
                result = true;
            }
            catch (Exception ex) {
                Logger.error("[GooglePlayServices] loadGameUser exception: " + ex.getMessage());
            }
        } else
            Logger.info("[GooglePlayServices] loadGameUser: error occurred while communicating with the games service.");
        return result;
    }

    /**
     * Handles one page of visible Plus people and registers itself again for each following page,
     * so one instance drives the whole paged load that queryFriends starts.
     */
    class LoadPlusFriendsListener implements ResultCallback<People.LoadPeopleResult> {

        @Override
        public void onResult(People.LoadPeopleResult peopleData) {

            // Status code 0 means success. Each person on the page is parsed and added to
            // friendsProfiles before the next page is requested, and the buffer is closed in
            // finally once the page has been copied out.
            if (peopleData.getStatus().getStatusCode() == 0) {
                PersonBuffer personBuffer = peopleData.getPersonBuffer();
                try {
                    int numberOfPeople = personBuffer.getCount();
                    for (int i = 0; i < numberOfPeople; i++) {
                        UserProfile userProfile = parseUserProfilePlus(personBuffer.get(i));
                        GooglePlayServicesAdapter.this.friendsProfiles.add(userProfile);
                    }

                    loadNextPage(peopleData.getNextPageToken());
                }
                catch(Exception ex) {
                    Logger.error("[GooglePlayServices] onPeopleLoaded exception: " + ex.getMessage());
                    loadPeopleError();
                }
                finally {
                    personBuffer.close();
                }
            } else {
                loadPeopleError();
                Logger.info("[GooglePlayServices] load friend error: " + peopleData.getStatus().getStatusCode());
            }
        }

        private void loadNextPage(String nextPageToken) {
            try {
                // A null or empty token marks the last page and completes the query; otherwise the
                // next page is requested with the same listener. Losing the Plus connection
                // between pages goes through loadPeopleError, which still completes with the
                // friends gathered so far.
                if (nextPageToken != null && nextPageToken.length() != 0) {
                    if (activity.getGooglePlayServices().isConnectedPlus()) {
                        Plus.PeopleApi.loadVisible(activity.getGooglePlayServices().getGoogleApiClient(), 0, nextPageToken)
                                .setResultCallback(this);
                        Logger.info("[GooglePlayServices] continue loading friends from plus client page token: " + nextPageToken);
                    }
                    else {
                        Logger.error("[GooglePlayServices] loading friends from next page error: plus client is null or not connected");
                        loadPeopleError();
                    }
                } else {
                    loadPeopleComplete();
                    Logger.info("[GooglePlayServices] friends are loaded");
                }
            }
            catch(Exception ex) {
                Logger.error("[GooglePlayServices] loading friends from next page exception: " + ex.getMessage());
                loadPeopleError();
            }
        }

        private void loadPeopleComplete() {
            onQueryFriendsComplete();
        }

        private void loadPeopleError() {
            // A partial list still counts as success when at least one friend was loaded. The
            // error is reported only when nothing was loaded.
            if (GooglePlayServicesAdapter.this.friendsProfiles.size() != 0) {
                onQueryFriendsComplete();
                Logger.info("[GooglePlayServices] WARNING!!! \u0441ould not load all friends");
            }
            else
                onQueryFriendsError(sqc_network_error_socnet_error);
        }
    }
}

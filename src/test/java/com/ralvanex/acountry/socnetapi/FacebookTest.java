/*
 * Runs the Facebook adapter of the launched game against a local HttpServer, which records every
 * request URI in requests and answers by path from answers. setUp points the static
 * FacebookAdapter.graphUrl at that server and tearDown restores it. Logins are answered with
 * receiveResult on the activity intent the game started. Feed and invite dialogs are ended by
 * passing a redirect URL to their WebViewClient. FacebookDelegate keeps the state of the last
 * login between calls: after a failed login, a further login starts no activity and repeats the
 * last error, so setUp and some tests reset it.
 */
package com.ralvanex.acountry.socnetapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginManager;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.host.Device;
import com.ralvanex.host.Engine;
import com.ralvanex.icefarm.ru.IceFarm;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J22 from the launched game: Facebook's login played by the activity result, the Graph API and the
 * game server by a server on 127.0.0.1, the dialogs by their redirects.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * The exact field list the profile request has to carry.
     */
    private static final String FIELDS = "fields=id,name,first_name,last_name,gender,picture,location,email";
    private ActivityController<IceFarm> controller;
    private HttpServer server;
    private String local, graph;
    /**
     * The server's handler runs on the server's own thread while the test reads on the main
     * thread, so the list and map are concurrent collections.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    /** Answers by path; other paths get a Graph error. */
    private final Map<String, String> answers = new ConcurrentHashMap<String, String>();

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        FacebookSdk.resetForTests();
        FacebookDelegate.resetLastLoginState();
        // AsyncTasks run inline, so the HTTP calls are made on the test thread, each one waiting
        // for the server's answer.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI().toString());
            // Only the path is matched, so "/me?fields=..." gets the "/me" answer; any other path
            // gets a Graph error body with code 190, sent with HTTP status 200.
            byte[] body = answers.getOrDefault(ex.getRequestURI().getPath(), "{\"error\":{\"code\":190}}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        local = "http://127.0.0.1:" + server.getAddress().getPort();
        graph = FacebookAdapter.graphUrl;
        FacebookAdapter.graphUrl = local + "/";
        // The default profile has a non-silhouette picture, and /get_sq_sig answers with the game
        // server's signature.
        answers.put("/me", "{\"id\":\"42\",\"first_name\":\"Ann\",\"picture\":{\"data\":{\"is_silhouette\":false,\"url\":\"https://p/a.jpg\"}}}");
        answers.put("/get_sq_sig", "{\"sq_sig\":\"sq-sig\"}");
    }

    @After
    public void tearDown() {
        if (controller != null) Device.close(controller);
        server.stop(0);
        FacebookAdapter.graphUrl = graph;
    }

    private NetworkAdapter facebook() {
        // Creates the adapter with 1 and 0 and casts it to NetworkAdapter; each call builds it
        // again after relaunches.
        return (NetworkAdapter) GameMain.instance().getNetworkFactory().createAdapter(1, 0);
    }

    /** The login the game started, or null. */
    private Intent startedLogin() {
        // Taking the next started activity uses it up, so a second call sees only logins started
        // later; null means no login was started.
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        if (started == null) return null;
        assertEquals(LoginManager.ACTION_LOGIN, started.intent.getAction());
        return started.intent;
    }

    private void result(Intent login, int code, Intent data) {
        shadowOf(controller.get()).receiveResult(login, code, data);
        shadowOf(getMainLooper()).idle();
    }

    private static Intent token(String token) {
        // The login result carries the token, user 42 and an expiry of 3600 seconds.
        return new Intent().putExtra("access_token", token).putExtra("user_id", "42").putExtra("expires_in", 3600L);
    }

    @Test
    public void loginReachesTheEngineWithTheProfileAndSignature() throws Exception {
        controller = Device.launch();
        NetworkAdapter fb = facebook();
        // The local URL is the game server used for the signature, and login records
        // nativeFBinPrefs once before the login activity starts.
        assertTrue(fb.login(local));
        assertEquals(1, Engine.calls("nativeFBinPrefs").size());
        Intent login = startedLogin();
        assertEquals(Arrays.asList("user_friends"), login.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        assertEquals("512907388742304", login.getStringExtra(LoginManager.EXTRA_APP_ID));
        result(login, Activity.RESULT_OK, token("tok"));

        // The profile is fetched first, then the signature with api=FB and the uid taken from that
        // profile, both with the new token.
        assertEquals(Arrays.asList("/me?" + FIELDS + "&access_token=tok", "/get_sq_sig?api=FB&uid=42&access_token=tok"), requests);
        List<String> done = Engine.calls("nativeOnLoginRequestComplete").get(0);
        JSONObject user = new JSONObject(done.get(0));
        assertEquals("42", user.getString("user_id"));
        assertEquals("Ann", user.getString("first_name"));
        assertEquals("http://p/a.jpg", user.getString("avatar"));
        assertEquals("sq-sig", done.get(1));
        assertTrue(fb.isLogged());

        // Logging out clears the SDK's current token and reports to the engine once.
        assertTrue(fb.logout());
        assertFalse(fb.isLogged());
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(1, Engine.calls("nativeOnLogoutComplete").size());
    }

    @Test
    public void failedLoginsAreReplayedAndAnExpiredTokenLogsInAgain() throws Exception {
        controller = Device.launch();
        GameMain.instance().getNetworkFactory().setUseDevServer(true);
        NetworkAdapter fb = facebook();
        fb.login(local);
        Intent login = startedLogin();
        assertEquals(Arrays.asList("user_friends", "user_location"), login.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        // An error extra in the result fails the login with -4, and the next login repeats -4
        // without starting an activity.
        result(login, Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
        fb.login(local);
        assertNull(startedLogin());
        FacebookDelegate.resetLastLoginState();
        fb.login(local);
        // A cancelled login gives -6, which is repeated the same way; none of these failures
        // reaches the server.
        result(startedLogin(), Activity.RESULT_CANCELED, null);
        fb.login(local);
        assertNull(startedLogin());
        assertEquals(Arrays.asList(Arrays.asList("-4"), Arrays.asList("-4"), Arrays.asList("-6"), Arrays.asList("-6")),
                Engine.calls("nativeOnLoginRequestError"));
        assertTrue(requests.isEmpty());

        // an open token is used as it is; an expired one gives a new login
        FacebookDelegate.resetLastLoginState();
        // A token with no expiry is used as it is, so no activity starts and requests 0 and 1
        // carry "open".
        AccessToken.setCurrentAccessToken(new AccessToken("open", "1", "42", null, null));
        fb.login(local);
        assertNull(startedLogin());
        shadowOf(getMainLooper()).idle();
        // An expiry of 1000 ms after the epoch has passed, so a new login starts, and requests 2
        // and 3 carry "new".
        AccessToken.setCurrentAccessToken(new AccessToken("old", "1", "42", null, new Date(1000)));
        fb.login(local);
        result(startedLogin(), Activity.RESULT_OK, token("new"));
        assertEquals(4, requests.size());
        assertTrue(requests.get(1), requests.get(1).endsWith("access_token=open"));
        assertTrue(requests.get(3), requests.get(3).endsWith("access_token=new"));
        assertEquals(2, Engine.calls("nativeOnLoginRequestComplete").size());
    }

    @Test
    public void graphAnswersGiveProfilesFriendsAndErrors() throws Exception {
        controller = Device.launch();
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "1", "42", null, null));
        // With no /me answer the profile fetch fails with code 190, so the login reports -4 and
        // queryFriends refuses while not logged in.
        answers.remove("/me");
        NetworkAdapter fb = facebook();
        fb.login(local);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(Arrays.asList("-4")), Engine.calls("nativeOnLoginRequestError"));
        assertFalse(fb.isLogged());
        assertFalse(fb.queryFriends());

        // A profile with only an id is enough to log in.
        answers.put("/me", "{\"id\":\"42\"}");
        fb.login(local);
        shadowOf(getMainLooper()).idle();
        assertTrue(fb.isLogged());
        // The paging "next" URL is followed to /p2, so the friends from both pages (2 + 1 = 3)
        // arrive in one completion.
        answers.put("/me/friends", "{\"data\":[{\"id\":\"1\"},{\"id\":\"2\"}],\"paging\":{\"next\":\"" + local + "/p2\"}}");
        answers.put("/p2", "{\"data\":[{\"id\":\"3\"}],\"paging\":{}}");
        assertTrue(fb.queryFriends());
        // The "/" answer is in place only for the request for 7; the request for 8 then gets the
        // Graph error and reports -4 with its request number 12.
        answers.put("/", "{\"7\":{\"id\":\"7\"}}");
        assertTrue(fb.requestUsersProfiles("7", 11));
        answers.remove("/");
        assertTrue(fb.requestUsersProfiles("8", 12));
        shadowOf(getMainLooper()).idle();

        assertEquals(1, Engine.calls("nativeOnFriendsRequestComplete").size());
        assertEquals(3, new JSONArray(fb.getFriendsPage(0)).length());
        assertEquals("7", new JSONArray(Engine.calls("nativeOnUsersProfilesRequestComplete").get(0).get(0)).getJSONObject(0).getString("user_id"));
        assertEquals(Arrays.asList(Arrays.asList("-4", "12")), Engine.calls("nativeOnUsersProfilesRequestError"));
    }

    /** Plays the network's redirect at the end of the latest dialog. */
    private static WebDialog redirect(String url) {
        // The latest dialog must be the WebDialog the adapter opened; the redirect must be taken
        // over by its client, which ends the dialog, and the idle lets the result reach the
        // engine.
        WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
        WebView web = dialog.getWebView();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void wallPostsAndInvitesEndWithTheirDialogs() throws Exception {
        controller = Device.launch();
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "123", "42", null, null));
        NetworkAdapter fb = facebook();
        fb.login(local);
        shadowOf(getMainLooper()).idle();

        HashMap<String, String> post = new HashMap<String, String>();
        post.put("message", "hi");
        post.put("user_id", "5");
        post.put("icon", "http://i/p.png");
        assertTrue(fb.sendToWall(post, null, 0, 0));
        // A post_id in the redirect completes the post. The feed URL takes "to" from user_id,
        // "picture" from icon (URL-encoded), and app_id and access_token from the current token.
        String url = redirect("fbconnect://success?post_id=1_2").getUrl();
        assertTrue(url, url.startsWith("https://m.facebook.com/dialog/feed?"));
        for (String p : new String[] {"to=5", "picture=http%3A%2F%2Fi%2Fp.png", "message=hi", "app_id=123", "access_token=tok"}) {
            assertTrue(url, Arrays.asList(Uri.parse(url).getEncodedQuery().split("&")).contains(p));
        }
        fb.sendToWall(post, null, 0, 0);
        // A cancel redirect reports -6 as a wall error.
        redirect("fbconnect://cancel");
        fb.inviteFriend("5", "come");
        // A request id in the redirect completes the invite, and the dialog is the apprequests
        // one.
        assertTrue(redirect("fbconnect://success?request=99&to[0]=5").getUrl().contains("/dialog/apprequests?"));
        fb.inviteFriend("", "come");
        // A success with no request id reports -6, and an error_code in the redirect reports -5.
        redirect("fbconnect://success");
        fb.inviteFriend("5", "come");
        redirect("fbconnect://success?error_code=100&error_message=bad");

        assertEquals(1, Engine.calls("nativeOnSendToWallComplete").size());
        assertEquals(Arrays.asList(Arrays.asList("-6")), Engine.calls("nativeOnSendToWallError"));
        assertEquals(1, Engine.calls("nativeOnInviteFriendComplete").size());
        assertEquals(Arrays.asList(Arrays.asList("-6"), Arrays.asList("-5")), Engine.calls("nativeOnInviteFriendError"));
    }

    /** The game launched with the intent, or brought back with it. */
    private NetworkAdapter land(Intent intent) {
        // The first call launches the game with the intent; later calls move the running activity
        // through pause, stop, newIntent, restart and resume so that it receives the intent as a
        // new one.
        if (controller == null) controller = Device.launch(intent);
        else controller.pause().stop().newIntent(intent).restart().resume();
        return facebook();
    }

    private static Intent link(String url) {
        // Adds the link as the data URI of the game's launcher intent.
        return Device.launcherIntent().setData(Uri.parse(url));
    }

    @Test
    public void facebookLinksGiveTheLandingRequest() throws Exception {
        String url = "https://apps.facebook.com/icefarm/?request_ids=1";
        NetworkAdapter fb = land(link(url));
        // request_ids gives the show_personal request, and the whole link is kept as the target
        // URL.
        assertEquals(Collections.singletonMap("action", "show_personal"), fb.getSocialRequest(false));
        assertEquals(url, fb.getTargetUrl());
        fb = land(link("https://m.facebook.com/x?fb_source=notification"));
        // fb_source=notification gives show_personal as a string pair, while the request map stays
        // empty.
        assertEquals(Arrays.asList("action", "show_personal"), Arrays.asList(fb.getSocialRequestString()));
        assertTrue(fb.getSocialRequest(false).isEmpty());

        fb = land(link("https://www.facebook.com/x?action=gift&sender=5&request=7&item_id=9"));
        Map<String, String> gift = new HashMap<String, String>();
        gift.put("action", "gift");
        gift.put("sender", "5");
        gift.put("request", "7");
        gift.put("item_id", "9");
        assertEquals(gift, fb.getSocialRequest(false));
        // a reward goes to the preferences; a link without facebook is not read
        fb = land(link("https://www.facebook.com/x?reward=a%27b%22c%5Cd%0A&rsig=s"));
        fb = land(link("icefarm://open?request_ids=3"));
        assertEquals(gift, fb.getSocialRequest(true));
        JSONObject reward = new JSONObject(GameMain.instance().getSharedPrefs().getString("links", "command", ""));
        assertEquals("a'b\"c\\d\n", reward.getString("reward"));
        assertEquals("s", reward.getString("rsig"));
        assertTrue(Engine.calls("nativeRegisterExternLaunchNetworkFb").isEmpty());

        Bundle applink = new Bundle();
        applink.putString("target_url", "https://example.com/t?action=a&sender=1");
        // An app link's target_url becomes the target URL without being parsed into a request, and
        // only this launch registers a Facebook extern launch with the engine.
        fb = land(Device.launcherIntent().putExtra("al_applink_data", applink));
        assertEquals("https://example.com/t?action=a&sender=1", fb.getTargetUrl());
        assertTrue(fb.getSocialRequest(false).isEmpty());
        assertEquals(1, Engine.calls("nativeRegisterExternLaunchNetworkFb").size());
    }

    @Test
    public void encodeUrlJoinsTheStringParameters() {
        // A null bundle encodes as an empty string.
        assertEquals("", FacebookDelegate.encodeUrl(null));
        Bundle b = new Bundle();
        b.putString("q", "a&b=c é");
        b.putInt("n", 5);
        // Only string values are joined, so the int n is left out; the value is form-encoded, with
        // & as %26, = as %3D, space as + and é in UTF-8 as %C3%A9.
        assertEquals("q=a%26b%3Dc+%C3%A9", FacebookDelegate.encodeUrl(b));
        b.putString("r", "1");
        // The order of bundle keys is not fixed, so with two strings only the number of pairs is
        // checked.
        assertEquals(2, FacebookDelegate.encodeUrl(b).split("&").length);
    }
}

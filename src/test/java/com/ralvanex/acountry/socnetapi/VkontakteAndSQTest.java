/*
 * Tests the VK adapter (factory type 7) and the SQ adapter (type 6) inside a launched game
 * activity. A local HttpServer records every request URI in requests and answers from answers by
 * path. VkontakteAdapter.apiUrl points at that server from setUp until tearDown. VK's login page
 * is skipped: the test calls the login dialog's WebViewClient directly with the final redirect
 * URL. Each test sets answers, calls the adapter, idles the main looper, then checks the recorded
 * URIs and the native callbacks Engine recorded, in the order they arrived.
 */
package com.ralvanex.acountry.socnetapi;

import android.view.ViewGroup;
import android.webkit.WebView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J21 VK and J23 SQ from the launched game: VK's login page played by its redirect, VK's API and
 * the game server by a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class VkontakteAndSQTest {
    /**
     * The query tail the adapter puts after the uids of users.get, ending in the token "tok" from
     * the redirect; tests compare whole URIs, so parameter order matters.
     */
    private static final String FIELDS = "&fields=uid,first_name,last_name,nickname,sex,photo_big&access_token=tok";
    private ActivityController<IceFarm> controller;
    private HttpServer server;
    /**
     * local is the server's base URL once it has a port; api keeps the adapter's own apiUrl so
     * tearDown can restore the static field before the next test.
     */
    private String local, api;
    /**
     * The server's handler thread appends while the test thread reads and clears, hence a
     * copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    /** Answers by path; users.get answers a profile per uid unless set here; other paths get VK's error. */
    private final Map<String, String> answers = new ConcurrentHashMap<String, String>();

    @Before
    public void setUp() throws Exception {
        // Each test starts with no recorded native calls, so Engine.calls lists only what this
        // test caused.
        Engine.reset();
        // Makes AsyncTask work run on the calling thread, so a request has reached the server
        // before the next line; idling the main looper then delivers the results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the OS choose a free port, read back below; backlog 0 uses the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The full URI, with its query, is recorded for assertions; answers is looked up by
            // path alone, so any query on that path gets the same answer.
            String uri = ex.getRequestURI().toString(), path = ex.getRequestURI().getPath();
            requests.add(uri);
            // Any path with no entry in answers gets a VK-style error body with error_code 5.
            String body = answers.getOrDefault(path, "{\"error\":{\"error_code\":5,\"error_msg\":\"no\"}}");
            // Unless a test overrides users.get, one profile per requested uid is built, e.g.
            // "uids=7,8" gives
            // {"response":[{"uid":7,"first_name":"F7","sex":2,...},{"uid":8,"first_name":"F8",...}]};
            // the regex keeps everything between "uids=" and the next "&".
            if (path.equals("/method/users.get") && !answers.containsKey(path))
                body = Arrays.stream(uri.replaceAll(".*uids=([^&]*).*", "$1").split(","))
                        .map(u -> "{\"uid\":" + u + ",\"first_name\":\"F" + u + "\",\"sex\":2,\"photo_big\":\"http://p/" + u + "\"}")
                        .collect(Collectors.joining(",", "{\"response\":[", "]}"));
            // The length sent is the byte count, so Content-Length stays right for non-ASCII
            // bodies.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        local = "http://127.0.0.1:" + server.getAddress().getPort();
        api = VkontakteAdapter.apiUrl;
        // The field is static, so every adapter created after this line calls the local server;
        // method names are appended after the trailing slash.
        VkontakteAdapter.apiUrl = local + "/method/";
        // The signature request comes after users.get in every successful login; this answer lets
        // logins complete unless a test replaces it.
        answers.put("/get_sq_sig", "{\"sq_sig\":\"sq-sig\"}");
        // Launched last, after the server and apiUrl are ready for anything the game does at
        // start.
        controller = Device.launch();
    }

    @After
    public void tearDown() {
        Device.close(controller);
        server.stop(0);
        VkontakteAdapter.apiUrl = api;
    }

    /**
     * Both adapters come from the running game's factory, so they report to the Engine the game
     * uses.
     */
    private static NetworkAdapter create(int type, int param) {
        return (NetworkAdapter) GameMain.instance().getNetworkFactory().createAdapter(type, param);
    }

    /**
     * The login dialog's content view holds the WebView as its first child; call only after login
     * has opened the dialog.
     */
    private static WebView web() {
        return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** VK's redirect at the end of its login page. */
    private static void redirect(String fragment) {
        WebView web = web();
        // A true return shows the adapter took the redirect itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://oauth.vk.com/blank.html#" + fragment));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * After a full login the recorded requests and calls are cleared, so the caller sees only its
     * own traffic.
     */
    private NetworkAdapter loggedIn() throws Exception {
        NetworkAdapter vk = create(7, 8194);
        vk.login(local);
        redirect("access_token=tok&expires_in=86400&user_id=42");
        assertTrue(vk.isLogged());
        requests.clear();
        Engine.reset();
        return vk;
    }

    @Test
    public void vkLoginReachesTheEngineWithTheProfileAndSignature() throws Exception {
        NetworkAdapter vk = create(7, 8194);
        assertTrue(vk.login(local));
        // The factory's second argument, 8194, appears in the authorize URL as scope.
        assertEquals("https://oauth.vk.com/authorize?client_id=4312876&scope=8194&display=mobile&response_type=token"
                + "&redirect_uri=https%3A%2F%2Foauth.vk.com%2Fblank.html", shadowOf(web()).getLastLoadedUrl());
        redirect("access_token=tok&expires_in=86400&user_id=42");

        // The profile is fetched before the signature, and the signature request carries api=VK,
        // the uid and the token from the redirect.
        assertEquals(Arrays.asList("/method/users.get?uids=42" + FIELDS, "/get_sq_sig?api=VK&uid=42&access_token=tok"), requests);
        List<String> done = Engine.calls("nativeOnLoginRequestComplete").get(0);
        JSONObject user = new JSONObject(done.get(0));
        assertEquals("42", user.getString("user_id"));
        // VK's sex 2 becomes "male"; sex 1 becomes "female", as the friends test shows.
        assertEquals("male", user.getString("gender"));
        assertEquals("http://p/42", user.getString("avatar"));
        assertEquals("sq-sig", done.get(1));
        assertTrue(vk.isLogged());

        assertTrue(vk.logout());
        assertFalse(vk.isLogged());
        // After logout there is no session, so queryFriends refuses at once.
        assertFalse(vk.queryFriends());
        assertEquals(1, Engine.calls("nativeOnLogoutComplete").size());
    }

    @Test
    public void vkLoginFailsAtEachStepWithItsCode() throws Exception {
        NetworkAdapter vk = create(7, 0);
        vk.login(local);
        // Five failed logins, each opening a fresh dialog: back press gives -6, a page load error
        // -5, an error redirect -4, a users.get error -4 and a signature body that is not JSON
        // -10.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(getMainLooper()).idle();
        vk.login(local);
        shadowOf(web()).getWebViewClient().onReceivedError(web(), -2, "no host", "https://oauth.vk.com/");
        vk.login(local);
        redirect("error=access_denied&error_description=refused");
        answers.put("/method/users.get", "{\"error\":{\"error_code\":5}}");
        vk.login(local);
        // This redirect has no expires_in and still goes on to users.get, where it fails.
        redirect("access_token=tok&user_id=42");
        answers.remove("/method/users.get");
        // With users.get back to its generated profiles, the login now fails only at the signature
        // step.
        answers.put("/get_sq_sig", "not json");
        vk.login(local);
        redirect("access_token=tok&user_id=42");
        assertEquals(Arrays.asList(Arrays.asList("-6"), Arrays.asList("-5"), Arrays.asList("-4"), Arrays.asList("-4"), Arrays.asList("-10")),
                Engine.calls("nativeOnLoginRequestError"));
        assertFalse(vk.isLogged());
        assertTrue(Engine.calls("nativeOnLoginRequestComplete").isEmpty());
    }

    @Test
    public void vkFriendsAndUsersProfilesAreParsed() throws Exception {
        NetworkAdapter vk = loggedIn();
        answers.put("/method/friends.get", "{\"response\":[{\"uid\":5,\"first_name\":\"Ann\",\"nickname\":\"A\",\"sex\":1},"
                + "{\"uid\":6,\"first_name\":\"Bob\",\"sex\":2}]}");
        assertTrue(vk.queryFriends());
        shadowOf(getMainLooper()).idle();
        // friends.get sends no uids, only the profile fields and the token.
        assertEquals("/method/friends.get?fields=uid,first_name,last_name,nickname,sex,photo_big&access_token=tok", requests.get(0));
        JSONArray friends = new JSONArray(vk.getFriendsPage(0));
        assertEquals(2, friends.length());
        assertEquals("5", friends.getJSONObject(0).getString("user_id"));
        assertEquals("A", friends.getJSONObject(0).getString("alias"));
        assertEquals("female", friends.getJSONObject(0).getString("gender"));
        assertEquals("male", friends.getJSONObject(1).getString("gender"));

        // The 77 comes back unchanged as the second argument of the completion callback.
        assertTrue(vk.requestUsersProfiles("7,8", 77));
        shadowOf(getMainLooper()).idle();
        assertEquals("/method/users.get?uids=7,8" + FIELDS, requests.get(1));
        List<String> users = Engine.calls("nativeOnUsersProfilesRequestComplete").get(0);
        assertEquals("F8", new JSONArray(users.get(0)).getJSONObject(1).getString("first_name"));
        assertEquals("77", users.get(1));

        // users.get now gives error 6, and friends.get falls back to the default error 5; both are
        // reported as -4, not as VK's own code.
        answers.put("/method/users.get", "{\"error\":{\"error_code\":6}}");
        answers.remove("/method/friends.get");
        assertTrue(vk.requestUsersProfiles("9", 78));
        assertTrue(vk.queryFriends());
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("-4", "78"), Engine.calls("nativeOnUsersProfilesRequestError").get(0));
        assertEquals(Arrays.asList("-4"), Engine.calls("nativeOnFriendsRequestError").get(0));
    }

    @Test
    public void vkWallPostAndInviteGoToTheirMethods() throws Exception {
        NetworkAdapter vk = loggedIn();
        HashMap<String, String> post = new HashMap<String, String>();
        // A post with no fields is refused before any request, since the request list below has
        // only two entries.
        assertFalse(vk.sendToWall(post, null, 0, 0));
        post.put("message", "Hi there");
        post.put("user_id", "7");
        // apps.sendRequest gets no answer entry, so its default error yields
        // nativeOnInviteFriendError while the wall post completes.
        answers.put("/method/wall.post", "{\"response\":{\"post_id\":1}}");
        assertTrue(vk.sendToWall(post, null, 0, 0));
        assertTrue(vk.inviteFriend("8", "Come & play"));
        shadowOf(getMainLooper()).idle();
        // user_id is sent as owner_id; a space is encoded as %20 and an ampersand as %26.
        assertEquals(Arrays.asList("/method/wall.post?owner_id=7&message=Hi%20there&access_token=tok",
                "/method/apps.sendRequest?type=invite&user_id=8&text=Come%20%26%20play&access_token=tok"), requests);
        assertEquals(Arrays.asList("nativeOnSendToWallComplete", "nativeOnInviteFriendError"), Engine.names());
    }

    @Test
    public void sqLoginIsTheDevicesOwnTemporaryUserWithTheInviter() throws Exception {
        // SQ login makes no HTTP request: it reports the device's UID as a temporary user and the
        // login argument as invite_id.
        NetworkAdapter sq = create(6, 0);
        assertTrue(sq.login("inviter-7"));
        shadowOf(getMainLooper()).idle();
        JSONObject user = new JSONObject(Engine.calls("nativeOnLoginRequestComplete").get(0).get(0));
        assertEquals(GameMain.instance().getUID(), user.getString("user_id"));
        assertEquals("inviter-7", user.getString("invite_id"));
        assertTrue(user.getBoolean("is_temporary_user_id"));
        assertTrue(sq.isLogged());
        assertTrue(requests.isEmpty());

        assertTrue(sq.logout());
        assertFalse(sq.isLogged());
        assertEquals(1, Engine.calls("nativeOnLogoutComplete").size());
    }
}

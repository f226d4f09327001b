/*
 * Tests the network adapter factory, the MoiMir adapter's login, friends and wall posts, the help
 * and support windows, and the OK login activity. A local HttpServer records each raw request URI
 * and answers by substring: the SQ signature, the current friends body, generated users.getInfo
 * profiles or an error for the page holding failingUid, and "[1]" for everything else. moiMir sets
 * the adapter's private API address by reflection so its calls reach that server. Expected
 * signatures are rebuilt with md5 from the same concatenation the adapter is meant to sign, then
 * compared with the recorded query.
 */
package com.ralvanex.acountry.socnetapi;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.StandIn;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Globals;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J13 help and support windows, J19 adapter factory, J20 MoiMir, from the launched game; J25 the OK
 * login activity as the manifest declares it. The game server and MoiMir's API (its address pointed
 * here: its own server cannot be reached from a test) are played by a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDialogsAndNetworksTest {
    private ActivityController<IceFarm> controller;
    private HttpServer server;
    private String local;
    /**
     * Appended by the server's handler thread and read by the test thread, hence a copy-on-write
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    /** MoiMir's friends.get answer; users.getInfo answers a profile a uid, or an error for failingUid's page. */
    private volatile String friends = "[]", failingUid = "";

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        // One test changes StandIn's availability; resetting here keeps that change inside that
        // test.
        StandIn.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // request tasks run as they are started
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Raw path and query keep the percent-encoding the adapter sent, so tests can check
            // %20 and %2F; a request with no query is recorded with "null" after the "?".
            String uri = ex.getRequestURI().getRawPath() + "?" + ex.getRequestURI().getRawQuery();
            requests.add(uri);
            // Requests other than the signature, friends.get and users.getInfo get "[1]", which
            // the wall-post tests take as success.
            String body = uri.startsWith("/get_sq_sig") ? "{\"sq_sig\":\"sq-sig\"}" : "[1]";
            if (uri.contains("method=friends.get")) {
                body = friends;
            } else if (uri.contains("method=users.getInfo")) {
                // The uids are decoded in case the commas arrive percent-encoded.
                String uids = URLDecoder.decode(uri.replaceAll(".*uids=([^&]*).*", "$1"), "UTF-8");
                // If any uid of this page equals failingUid, the whole page gets error_code 3;
                // otherwise each uid gives {"uid":"u","first_name":"Fu"}, with the uid as a
                // string.
                body = Arrays.asList(uids.split(",")).contains(failingUid) ? "{\"error\":{\"error_code\":3}}"
                        : Arrays.stream(uids.split(",")).map(u -> "{\"uid\":\"" + u + "\",\"first_name\":\"F" + u + "\"}")
                                .collect(Collectors.joining(",", "[", "]"));
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        local = "http://127.0.0.1:" + server.getAddress().getPort();
        // Launched after the server has started.
        controller = Device.launch();
    }

    @After
    public void tearDown() {
        Device.close(controller);
        server.stop(0);
    }

    /**
     * Type 3 gives a MoiMirAdapter; the field is set by reflection, so renaming m_apiServer makes
     * these tests fail with NoSuchFieldException.
     */
    private MoiMirAdapter moiMir(String apiServer) throws Exception {
        MoiMirAdapter mm = (MoiMirAdapter) GameMain.instance().getNetworkFactory().createAdapter(3, 0);
        Field api = MoiMirAdapter.class.getDeclaredField("m_apiServer");
        api.setAccessible(true);
        api.set(mm, apiServer);
        return mm;
    }

    /**
     * The login or help dialog's content view holds the WebView as its first child; the latest
     * dialog must be the one wanted.
     */
    private static WebView web() {
        return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The network's redirect at the end of the login page, in the open login dialog. */
    private static void redirect(String url) {
        // True shows the adapter consumed the redirect instead of loading it.
        assertTrue(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), url));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Logs in as uid 42 with token tok, then clears requests and calls so the caller sees only its
     * own.
     */
    private MoiMirAdapter loggedIn() throws Exception {
        MoiMirAdapter mm = moiMir(local + "/api");
        assertTrue(mm.login(local));
        redirect("http://connect.mail.ru/oauth/success.html#access_token=tok&x_mailru_vid=42&expires_in=86400");
        requests.clear();
        Engine.reset();
        return mm;
    }

    /**
     * %032x restores leading zeros that BigInteger drops, giving 32 lowercase hex digits.
     */
    private static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void factoryMakesEachNetworksAdapterAndForwardsToTheCurrentOne() {
        NetworkFactory factory = GameMain.instance().getNetworkFactory();
        assertTrue(factory.createAdapter(1, 0) instanceof FacebookAdapter);
        assertTrue(factory.createAdapter(3, 0) instanceof MoiMirAdapter);
        assertTrue(factory.createAdapter(6, 0) instanceof SQAdapter);
        assertTrue(factory.createAdapter(7, 0) instanceof VkontakteAdapter);
        assertTrue(factory.createAdapter(13, 0) instanceof GooglePlayServicesAdapter);
        // Type 2 has no adapter and yields null.
        assertNull(factory.createAdapter(2, 0));

        // Availability of type 13 follows StandIn's Play services result; SERVICE_MISSING turns it
        // off while type 3 stays available.
        assertEquals(Globals.sqc_network_available, factory.isNetworkAvailable(13));
        StandIn.setAvailability(ConnectionResult.SERVICE_MISSING);
        assertEquals(Globals.sqc_network_not_available, factory.isNetworkAvailable(13));
        assertEquals(Globals.sqc_network_available, factory.isNetworkAvailable(3));

        List<String> seen = new ArrayList<String>();
        // An anonymous MoiMirAdapter made current records what the activity forwards: its
        // onActivityResult and onResume reach the current adapter once each.
        new MoiMirAdapter(controller.get(), factory) {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                seen.add("result " + requestCode + " " + resultCode);
            }

            @Override
            public void onResume() {
                seen.add("resume");
            }
        }.setCurrent();
        controller.get().onActivityResult(5, 1, null);
        controller.pause().resume();
        assertEquals(Arrays.asList("result 5 1", "resume"), seen);
    }

    @Test
    public void loginFromTheRedirectReachesTheEngine() throws Exception {
        MoiMirAdapter mm = moiMir(local + "/api");
        assertTrue(mm.login(local));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(web()).getLastLoadedUrl().startsWith("https://connect.mail.ru/oauth/authorize?client_id=703425&"));
        redirect("http://connect.mail.ru/oauth/success.html#access_token=tok&x_mailru_vid=42&expires_in=86400");
        // The redirect closes the login dialog.
        assertFalse(dialog.isShowing());

        assertEquals(2, requests.size());
        // signed: user id, the parameters sorted, the secret key
        String sig = md5("42app_id=703425method=users.getInfosession_key=tokuids=42mm_secret_key");
        // The query keeps the adapter's own parameter order, with sig last, while the signature
        // used the sorted order.
        assertEquals("/api?method=users.getInfo&app_id=703425&session_key=tok&uids=42&sig=" + sig, requests.get(0));
        assertEquals("/get_sq_sig?api=MM&uid=42&access_token=tok", requests.get(1));
        List<String> done = Engine.calls("nativeOnLoginRequestComplete").get(0);
        assertEquals("F42", new JSONObject(done.get(0)).getString("first_name"));
        assertEquals("sq-sig", done.get(1));
    }

    @Test
    public void loginFailuresGiveTheirErrorCodes() throws Exception {
        MoiMirAdapter mm = moiMir(local + "/api");
        assertTrue(mm.login(local));
        // Back press, a page load error, an error redirect, then an unreachable https API give -6,
        // -5, -4 and -8 in that order.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(mm.login(local));
        shadowOf(web()).getWebViewClient().onReceivedError(web(), -2, "no host", "https://connect.mail.ru/");
        assertTrue(mm.login(local));
        redirect("http://connect.mail.ru/oauth/success.html#error=access_denied&error_description=refused");
        // MoiMir's API is https: the profile request goes out, here to a closed port
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Closing the socket frees the port, so the https profile request is refused.
        closed.close();
        mm = moiMir("https://127.0.0.1:" + closed.getLocalPort() + "/api");
        assertTrue(mm.login(local));
        redirect("http://connect.mail.ru/oauth/success.html#access_token=tok&x_mailru_vid=42");
        assertEquals(Arrays.asList(Arrays.asList("-6"), Arrays.asList("-5"), Arrays.asList("-4"), Arrays.asList("-8")),
                Engine.calls("nativeOnLoginRequestError"));
        // the login dialog ended but the profile did not come: nothing needs the player's profile
        assertFalse(mm.requestUsersProfiles("31", 1));
    }

    @Test
    public void friendsComeInPagesAndTheLastPageReports() throws Exception {
        // Before login there is no session and queryFriends refuses.
        assertFalse(moiMir(local + "/api").queryFriends());
        MoiMirAdapter mm = loggedIn();
        // 201 friend uids, 1 to 201.
        friends = IntStream.rangeClosed(1, 201).mapToObj(String::valueOf).collect(Collectors.joining(",", "[", "]"));
        assertTrue(mm.queryFriends());
        shadowOf(getMainLooper()).idle();
        String sig = md5("42app_id=703425ext=0method=friends.getsession_key=tokmm_secret_key");
        // The friends.get signature covers ext=0 as well as the session parameters.
        assertEquals("/api?method=friends.get&ext=0&app_id=703425&session_key=tok&sig=" + sig, requests.get(0));
        // One friends.get plus two users.getInfo requests, the second holding only uid 201; friend
        // pages are counted separately, giving 3 pages with 201 first on page index 2.
        assertEquals(3, requests.size());
        assertTrue(requests.get(2).contains("&uids=201&"));
        // One completion callback, only after the last profile request.
        assertEquals(Arrays.asList("nativeOnFriendsRequestComplete"), Engine.names());
        assertEquals(3, mm.getFriendsPageCount());
        assertEquals("201", new JSONArray(mm.getFriendsPage(2)).getJSONObject(0).getString("user_id"));

        Engine.reset();
        // Now the page holding 201 gets error 3, so the whole query reports -4 and no completion.
        failingUid = "201";
        assertTrue(mm.queryFriends());
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("nativeOnFriendsRequestError"), Engine.names());
        assertEquals("-4", Engine.calls("nativeOnFriendsRequestError").get(0).get(0));
    }

    @Test
    public void wallPostNeedsAMessageAndIsSignedBeforeEncoding() throws Exception {
        MoiMirAdapter mm = loggedIn();
        HashMap<String, String> post = new HashMap<String, String>();
        // A post with only an icon is refused before any request.
        post.put("icon", "http://img/x.png");
        assertFalse(mm.sendToWall(post, null, 0, 0));
        assertTrue(requests.isEmpty());

        post.put("message", "Hi there");
        // other users' profiles leave the player's own: the post is still signed for 42
        assertTrue(mm.requestUsersProfiles("31,32", 5));
        shadowOf(getMainLooper()).idle();
        assertEquals("5", Engine.calls("nativeOnUsersProfilesRequestComplete").get(0).get(1));
        requests.clear();
        Engine.reset();
        assertTrue(mm.sendToWall(post, null, 0, 0));
        shadowOf(getMainLooper()).idle();
        // Sorted keys app_id, img_url, method, session_key and text are signed with their raw
        // values, before URL encoding.
        String sig = md5("42app_id=703425img_url=http://img/x.pngmethod=stream.postsession_key=toktext=Hi theremm_secret_key");
        assertEquals("/api?app_id=703425&session_key=tok&method=stream.post&text=Hi%20there&img_url=http%3A%2F%2Fimg%2Fx.png&sig=" + sig,
                requests.get(0));
        assertEquals(Arrays.asList("nativeOnSendToWallComplete"), Engine.names());

        // to a friend's guestbook: the description is encoded as the stream's text is
        post.put("user_id", "7");
        // With user_id set the post goes to the friend's guestbook with description instead of
        // text.
        assertTrue(mm.sendToWall(post, null, 0, 0));
        shadowOf(getMainLooper()).idle();
        // Index 1 because the first post's request was not cleared.
        assertTrue(requests.get(1).contains("&description=Hi%20there&"));
        assertEquals(2, Engine.calls("nativeOnSendToWallComplete").size());
    }

    @Test
    public void helpAndSupportOpenTheShippedPageAtTheAnchor() throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        // The space in "4 2" must come out as %20 in the help URL.
        params.put("uid", "4 2");
        assertTrue(controller.get().openHtmlHelpWindow("friends", params));
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        // The shipped asset is opened with the parameters as a query and the topic as the
        // fragment.
        assertEquals("file:///android_asset/help.html?uid=4%202#friends", shadowOf(web()).getLastLoadedUrl());
        // The asset is read to show that both anchors the windows open exist in the page.
        String page = new Scanner(controller.get().getAssets().open("help.html"), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page.contains("id=\"friends\"") && page.contains("id=\"support\""));
        help.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertFalse(help.isShowing());

        // Support passes no parameters, so the URL has no query.
        assertTrue(controller.get().openHtmlSupportWindow("support"));
        assertEquals("file:///android_asset/help.html#support", shadowOf(web()).getLastLoadedUrl());
    }

    /**
     * resolveActivity returning non-null proves the manifest declares the activity; setup runs it
     * to resumed so its dialog is open.
     */
    private static OkWebviewActivity okLogin(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OkWebviewActivity.class).putExtra("URL", url);
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        return Robolectric.buildActivity(OkWebviewActivity.class, intent).setup().get();
    }

    @Test
    public void okLoginEndsWithTheAddressOrItsCodes() {
        String url = "https://connect.ok.ru/oauth/authorize?client_id=1&response_type=token&redirect_uri=https%3A%2F%2Fapi.ok.ru%2Fblank.html";
        OkWebviewActivity ok = okLogin(url);
        WebView web = web();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Pages other than the redirect load in the WebView, so false is returned.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://connect.ok.ru/dk?st.cmd=login"));
        String back = "https://api.ok.ru/blank.html#access_token=t&session_secret_key=k";
        // The redirect ends the activity with result 1 and the whole redirect URL as the URL
        // extra.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back));
        assertTrue(ok.isFinishing());
        assertEquals(1, shadowOf(ok).getResultCode());
        assertEquals(back, shadowOf(ok).getResultIntent().getStringExtra("URL"));

        ok = okLogin(url);
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(getMainLooper()).idle();
        // Back press ends with result -1; a page load error ends with 0 and no URL.
        assertEquals(-1, shadowOf(ok).getResultCode());

        ok = okLogin(url);
        web = web();
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "no host", url);
        assertEquals(0, shadowOf(ok).getResultCode());
        assertNull(shadowOf(ok).getResultIntent().getStringExtra("URL"));
    }
}

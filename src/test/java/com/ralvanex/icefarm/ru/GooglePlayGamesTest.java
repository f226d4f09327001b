/*
 * Tests the Google Play Games NetworkAdapter that GameMain's NetworkFactory creates. StandIn holds
 * the sign-in state, game requests, scores, friends, achievements and service availability that
 * the game's calls see. A login goes through the adapter; when it needs a sign-in, the game starts
 * a screen for result with request code 1001, and the test answers it through the activity shadow.
 * Outcomes reach the engine as native* callbacks recorded by Engine. StandIn is reset before each
 * launch, while the cancel flag survives a relaunch.
 */
package com.ralvanex.icefarm.ru;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.StandIn;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.plus.model.people.Person;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.socnetapi.NetworkAdapter;
import com.ralvanex.host.Device;
import com.ralvanex.host.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24: Google Play Games through the launched game's delegate and an adapter made by NetworkFactory. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesTest {
    private ActivityController<IceFarm> controller;
    private IceFarm activity;
    private NetworkAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // StandIn is reset before the launch so the game starts against a signed-out, default
        // state.
        StandIn.reset();
        launch();
    }

    @After
    public void tearDown() {
        Device.close(controller);
    }

    private void launch() {
        controller = Device.launch();
        activity = controller.get();
        adapter = (NetworkAdapter) GameMain.instance().getNetworkFactory().createAdapter(13, 0);
        // Engine is reset after the launch and the adapter's creation, so calls made during them
        // are not counted; this also holds after a relaunch.
        Engine.reset();
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Logs in through the adapter; gives the screen it started for result, or null. */
    private ShadowActivity.IntentForResult login() {
        // The login is made without a listener; the outcome is read from the engine calls and the
        // started screens.
        adapter.login(null);
        idle();
        // Null means no screen was started: the login either resolved directly or was refused.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The sign-in screen of a login that needs one. */
    private Intent signInScreen() {
        ShadowActivity.IntentForResult started = login();
        assertEquals(StandIn.ACTION_SIGN_IN, started.intent.getAction());
        assertEquals(1001, started.requestCode);
        return started.intent;
    }

    private void answer(Intent screen, int result) {
        shadowOf(activity).receiveResult(screen, result, null);
        idle();
    }

    /** A returning player: the client connects without a screen. */
    private void loginSignedIn() {
        // Signing in before the login lets the client connect without a sign-in screen.
        StandIn.signIn("g1", "Ann", "https://x/icon.png", new Person("p1", "Ann"));
        assertNull(login());
        assertTrue(activity.getGooglePlayServices().isLogged());
    }

    private List<String> loginErrors() throws Exception {
        List<String> codes = new ArrayList<String>();
        // The first argument of each error callback is the error code.
        for (List<String> call : Engine.calls("nativeOnLoginRequestError")) {
            codes.add(call.get(0));
        }
        return codes;
    }

    @Test
    public void loginBringsThePlusProfileToTheEngineAndLogoutSignsOut() throws Exception {
        Intent screen = signInScreen();
        assertFalse(activity.getGooglePlayServices().isLogged());
        // The sign-in is made while the screen is open, so answering it with OK lets the
        // connection complete.
        StandIn.signIn("g1", "Ann", "https://x/icon.png",
                new Person("p1", "Ann B", "Ann", "B", "annie", Person.Gender.FEMALE, "https://x/y.png?sz=50", "RU"));
        answer(screen, Activity.RESULT_OK);

        List<List<String>> done = Engine.calls("nativeOnLoginRequestComplete");
        assertEquals(1, done.size());
        assertTrue(done.get(0).get(0).startsWith("{\"user_id\":\"p1\",\"first_name\":\"Ann\",\"last_name\":\"B\","
                + "\"alias\":\"annie\",\"gender\":\"female\",\"avatar\":\"http://x/y.png?sz\\u003d100\""));
        assertTrue(done.get(0).get(0).contains("\"country\":\"RU\""));
        assertTrue(adapter.isLogged());

        // without a Plus person the Games player is the profile
        Engine.reset();
        // Without a Plus person, the user id is the Games player id, the first name is the
        // player's display name, and the remaining fields are empty.
        StandIn.signIn("g1", "Ann", "https://x/icon.png", null);
        adapter.login(null);
        idle();
        assertTrue(Engine.calls("nativeOnLoginRequestComplete").get(0).get(0).startsWith("{\"user_id\":\"g1\","
                + "\"first_name\":\"Ann\",\"last_name\":\"\",\"alias\":\"\",\"gender\":\"\",\"avatar\":\"http://x/icon.png?sz\\u003d100\""));

        Engine.reset();
        // Logout signs StandIn out, so the next login needs the sign-in screen again.
        assertTrue(adapter.logout());
        idle();
        assertEquals(Arrays.asList("nativeOnLogoutComplete"), Engine.names());
        assertFalse(StandIn.isSignedIn());
        assertFalse(adapter.isLogged());
        ShadowActivity.IntentForResult again = login();
        assertEquals(1001, again.requestCode);

        // a login without a listener: the connection completes later with nobody to tell
        activity.getGooglePlayServices().login(null);
        StandIn.signIn("g1", "Ann", "", null);
        answer(again.intent, Activity.RESULT_OK);
        assertTrue(activity.getGooglePlayServices().isLogged());
    }

    @Test
    public void signedInPlayerScoresOpensScreensAndExchangesRequests() throws Exception {
        StandIn.setRequests(0, Collections.singletonList(new GameRequest("r1", GameRequest.TYPE_WISH,
                new Player("g2", "Bob", null), null, "bob0123456789abcdef".getBytes())));
        loginSignedIn();
        idle();
        assertEquals(Arrays.asList("r1"), StandIn.acceptedRequestIds());
        // The request data "bob0123456789abcdef" is split so that its last 16 characters become
        // digit_sign and the 3-character prefix becomes the sender.
        assertEquals(Arrays.asList("invite_response", "{\"digit_sign\":\"0123456789abcdef\",\"sender\":\"bob\"}"),
                Arrays.asList(adapter.getSocialRequestString()));

        // The score reaches StandIn as "leaderboard=value", and the engine is told that the score
        // was sent.
        assertTrue(adapter.sendScore("lb", 42));
        assertEquals(Arrays.asList("lb=42"), StandIn.submittedScores());
        assertEquals(1, Engine.calls("nativeOnSendScoreComplete").size());

        assertTrue(adapter.showSettings());
        // The settings, leaderboards and achievements screens use request codes 8743, 8744 and
        // 8745.
        assertEquals(8743, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(adapter.showLeaderboards());
        assertEquals(8744, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(adapter.showAchievments());
        assertEquals(8745, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // the sent invite comes back as an outbound request with the recipients and the signature
        assertTrue(adapter.showInviteFriends("ann", "come"));
        ShadowActivity.IntentForResult send = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10000, send.requestCode);
        String payload = new String(send.intent.getByteArrayExtra(StandIn.EXTRA_PAYLOAD));
        // The payload is 19 characters: the 3-character sender "ann" followed by a 16-character
        // signature, which is what the engine later receives as substring(3).
        assertEquals(19, payload.length());
        assertTrue(payload.startsWith("ann"));
        // The outbound request StandIn returns carries recipient g3, so the completion reports
        // that recipient along with the signature.
        StandIn.setRequests(1, Collections.singletonList(new GameRequest("o1", GameRequest.TYPE_WISH,
                new Player("g1", "Ann", null), Arrays.asList(new Player("g3", "C", null)), payload.getBytes())));
        answer(send.intent, Activity.RESULT_OK);
        assertEquals(Arrays.asList(Arrays.asList("{\"recipients\":[\"g3\"]}", payload.substring(3))),
                Engine.calls("nativeOnShowInviteFriendComplete"));
    }

    @Test
    public void cancelFlagRefusesLoginsUntilLogoutOrCleared() throws Exception {
        // the settings screen's reconnect-required logs out and sets the flag
        loginSignedIn();
        assertTrue(adapter.showSettings());
        // Result 10001 is the reconnect-required answer; it logs out through nativeNotifyLogout
        // and sets the flag.
        answer(shadowOf(activity).getNextStartedActivityForResult().intent, 10001);
        assertEquals(1, Engine.calls("nativeNotifyLogout").size());
        assertTrue(adapter.getSocnetNoLoginFlag());
        assertNull(login());
        // -3 is the error for a login refused by the flag, and no sign-in screen is started.
        assertEquals(Arrays.asList("-3"), loginErrors());
        assertTrue(adapter.logout());
        assertFalse(adapter.getSocnetNoLoginFlag());

        // a cancelled sign-in sets it, and it outlives the process
        Engine.reset();
        StandIn.signOut();
        // Cancelling the sign-in gives -6 and sets the flag, so the next login is refused with -3.
        answer(signInScreen(), Activity.RESULT_CANCELED);
        assertNull(login());
        assertEquals(Arrays.asList("-6", "-3"), loginErrors());
        // After a relaunch, which resets Engine, the flag still refuses the login, and only the
        // new -3 is recorded.
        Device.close(controller);
        launch();
        assertNull(login());
        assertEquals(Arrays.asList("-3"), loginErrors());
        // Clearing the flag makes the next login show the sign-in screen again.
        assertTrue(adapter.setSocnetNoLoginFlag(false));
        assertNotNull(signInScreen());
    }

    @Test
    public void missingServiceRefusesLogin() throws Exception {
        // With the service missing, the factory reports network 13 as unavailable and a login
        // fails with -2 without any screen.
        StandIn.setAvailability(ConnectionResult.SERVICE_MISSING);
        assertEquals(0, GameMain.instance().getNetworkFactory().isNetworkAvailable(13));
        assertNull(login());
        assertEquals(Arrays.asList("-2"), loginErrors());

        // an invalid service fails the connection; once it is there, the next login connects
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b")};
        StandIn.setAvailability(ConnectionResult.SERVICE_INVALID);
        // An invalid service fails the login the same way, adding a second -2.
        assertNull(login());
        StandIn.setAvailability(ConnectionResult.SUCCESS);
        StandIn.signIn("g1", "Ann", "", null);
        // Once the service is available and the player is signed in, the login completes directly
        // with no screen.
        assertNull(login());
        assertEquals(Arrays.asList("-2", "-2"), loginErrors());
        assertEquals(1, Engine.calls("nativeOnLoginRequestComplete").size());
    }

    @Test
    public void failedSignInRetriesTwiceThenGivesUp() throws Exception {
        // giving up logs the signing certificate: an installed app has one, Robolectric's package none
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b")};
        Intent screen = signInScreen();
        for (int retry = 0; retry < 2; retry++) {
            // Result 10002 is a failed sign-in; the first two failures each start a fresh 1001
            // screen.
            answer(screen, 10002);
            ShadowActivity.IntentForResult again = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(1001, again.requestCode);
            screen = again.intent;
        }
        assertTrue(loginErrors().isEmpty());
        // The third failure gives up: no new screen is started and -1 reaches the engine, but
        // unlike a cancel the flag stays clear.
        answer(screen, 10002);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("-1"), loginErrors());
        assertFalse(adapter.getSocnetNoLoginFlag());

        // giving up leaves login open: the next one resolves and completes
        screen = signInScreen();
        StandIn.signIn("g1", "Ann", "", null);
        answer(screen, Activity.RESULT_OK);
        assertEquals(1, Engine.calls("nativeOnLoginRequestComplete").size());
    }

    @Test
    public void friendsArriveByPagesAndAPartialListCounts() throws Exception {
        // Friends cannot be queried before a login.
        assertFalse(adapter.queryFriends());
        loginSignedIn();
        List<Person> friends = new ArrayList<Person>();
        for (int i = 0; i < 5; i++) {
            friends.add(new Person("f" + i, "Friend " + i));
        }
        // The five friends are served over several pages, and page 0 still holds all five, so the
        // adapter collects every page before one completion.
        StandIn.setFriends(friends, 2);
        assertTrue(adapter.queryFriends());
        idle();
        assertEquals(1, Engine.calls("nativeOnFriendsRequestComplete").size());
        String page = adapter.getFriendsPage(0);
        for (int i = 0; i < 5; i++) {
            assertTrue(page, page.contains("\"user_id\":\"f" + i + "\""));
        }

        // A failure after the first page still completes with what arrived: with two friends per
        // page, f1 is present but f2 is not.
        StandIn.setFriendsFailure(7, 1);
        adapter.queryFriends();
        idle();
        assertEquals(2, Engine.calls("nativeOnFriendsRequestComplete").size());
        assertTrue(adapter.getFriendsPage(0).contains("f1") && !adapter.getFriendsPage(0).contains("f2"));

        // A failure before any page gives error -4 instead of a completion.
        StandIn.setFriendsFailure(7, 0);
        adapter.queryFriends();
        idle();
        assertEquals(Arrays.asList(Arrays.asList("-4")), Engine.calls("nativeOnFriendsRequestError"));
    }

    private static HashMap<String, String> achievement(String action, String object, String id) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("og_action", action);
        values.put("og_object", object);
        values.put("android_item_type_name", id);
        return values;
    }

    @Test
    public void onlyObtainedBadgesUnlock() {
        // Achievements are refused before a login.
        assertFalse(adapter.sendAchievement(achievement("obtain", "badge", "a1")));
        loginSignedIn();
        assertTrue(adapter.sendAchievement(achievement("obtain", "badge", "a1")));
        assertTrue(adapter.sendAchievement(achievement("obtain", "coin", "a2")));
        // Only the obtain action on a badge unlocks; other combinations return true but unlock
        // nothing, while a null id or object returns false.
        assertTrue(adapter.sendAchievement(achievement("build", "badge", "a3")));
        assertFalse(adapter.sendAchievement(achievement("obtain", "badge", null)));
        assertFalse(adapter.sendAchievement(achievement("obtain", null, "a4")));
        // Sync takes a JSON array of ids and unlocks each one, and an empty string is refused.
        assertTrue(adapter.syncAchievements("[\"s1\",\"s2\"]"));
        assertFalse(adapter.syncAchievements(""));
        assertEquals(Arrays.asList("a1", "s1", "s2"), StandIn.unlockedAchievements());
    }

    @Test
    public void checkUidTakesPositiveNumbersAndOtherNonEmptyIds() {
        // A numeric id must be positive, and any other non-empty id is accepted; an empty or null
        // id is refused.
        assertTrue(adapter.checkUID("117"));
        assertTrue(adapter.checkUID("g1"));
        assertFalse(adapter.checkUID("0"));
        assertFalse(adapter.checkUID("-5"));
        assertFalse(adapter.checkUID(""));
        assertFalse(adapter.checkUID(null));
    }
}

/*
 * Tests the PlatformUI's start of advertising services, open-URL handling and head tracking inside
 * a launched game activity. Adjust, AdXConnect and HeadTrackingManager expose counters and test
 * hooks, reset in setUp and tearDown so nothing carries between tests. Engine.answer sets what a
 * native query returns, which decides whether Adjust is asked for and with what key.
 */
package com.ralvanex.icefarm.ru;

import android.content.Intent;
import android.net.Uri;

import com.AdX.tag.AdXConnect;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.amazon.headtracking.HeadTrackingEvent;
import com.amazon.headtracking.HeadTrackingManager;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.PlatformUI;
import com.ralvanex.host.Device;
import com.ralvanex.host.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J27 advertising services and Adjust, J28 head tracking, J5's handleOpenUrl. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingTest {
    /**
     * Set by each test's launch; tearDown checks for null in case the launch did not complete.
     */
    private ActivityController<IceFarm> controller;

    @Before
    public void setUp() {
        Engine.reset();
        Adjust.reset();
        AdXConnect.clearEvents();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            Device.close(controller);
        }
        // Availability is static and stays set unless turned off here.
        HeadTrackingManager.setTestAvailable(false);
    }

    private PlatformUI launch() {
        controller = Device.launch();
        return GameMain.instance().getPlatformUI();
    }

    @Test
    public void adjustStartsByItsFlagAndFollowsTheGame() throws Exception {
        PlatformUI ui = launch();
        // Flag 1 starts Adjust; the repeated call creates nothing new and asks the engine only
        // once, with "Adjust".
        ui.startADSMgr(1);
        ui.startADSMgr(1);
        assertEquals(1, Adjust.getCreateCount());
        assertEquals(Arrays.asList(Arrays.asList("Adjust")), Engine.calls("nativeIsAdvertisingServiceAvailable"));
        assertEquals("Adjust_key_0", Adjust.getConfig().getAppToken());
        assertEquals(AdjustConfig.ENVIRONMENT_PRODUCTION, Adjust.getConfig().getEnvironment());
        assertTrue(Adjust.isResumed());
        // An "event" action with no parameters is refused.
        assertFalse(ui.doADSAction("Adjust", "event", new HashMap<String, String>()));

        // Adjust follows the activity's pause and resume.
        controller.pause();
        assertFalse(Adjust.isResumed());
        controller.resume();
        assertTrue(Adjust.isResumed());
    }

    @Test
    public void servicesFollowTheFlagsAndTheEngine() throws Exception {
        PlatformUI ui = launch();
        // Flags 0 and 2 neither create Adjust nor ask the engine; flag 3 asks, and "false" stops
        // it.
        ui.startADSMgr(0);
        ui.startADSMgr(2);
        assertEquals(0, Adjust.getCreateCount());

        Engine.answer("nativeIsAdvertisingServiceAvailable", "false");
        ui.startADSMgr(3);
        assertEquals(0, Adjust.getCreateCount());
        assertEquals(1, Engine.calls("nativeIsAdvertisingServiceAvailable").size());
    }

    @Test
    public void adjustWaitsForItsKeysAndReadsTheSandboxSetting() throws Exception {
        PlatformUI ui = launch();
        // The settings file is written before startADSMgr so the sandbox setting is read when
        // Adjust is created.
        try (FileWriter w = new FileWriter(new File(controller.get().getFilesDir(), "settings.ini"))) {
            w.write("[adjust]\nuse_sandbox=1\n");
        }
        // With an empty key Adjust is not created, and pause and resume are not passed to it.
        Engine.answer("nativeGetAdvestingKeys", "");
        ui.startADSMgr(1);
        controller.pause().resume();
        assertEquals(0, Adjust.getCreateCount());
        assertEquals(0, Adjust.getPauseCount() + Adjust.getResumeCount());

        Engine.reset();
        Engine.answer("nativeGetAdvestingKeys", "token");
        // A later stop and start look for the key again; with "token" Adjust is created in sandbox
        // with verbose logging.
        controller.pause().stop().start();
        assertEquals(1, Adjust.getCreateCount());
        assertEquals("token", Adjust.getConfig().getAppToken());
        assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, Adjust.getConfig().getEnvironment());
        assertEquals(LogLevel.VERBOSE, Adjust.getConfig().getLogLevel());
        controller.resume();
        assertTrue(Adjust.isResumed());
    }

    @Test
    public void launchUrlWithAdxidSendsTheDeepLinkEvent() {
        // An ADXID in the launch URL becomes a DeepLinkLaunch event carrying its value.
        Intent intent = Device.launcherIntent().setData(Uri.parse("icefarm://open?ADXID=abc"));
        controller = Device.launch(intent);
        assertEquals("[DeepLinkLaunch|abc|]", AdXConnect.getEvents().toString());
    }

    @Test
    public void urlWithoutAdxidGoesOnlyToAdjust() {
        PlatformUI ui = launch();
        assertTrue(ui.handleOpenUrl("icefarm://open?x=1"));
        // An empty ADXID sends no AdX event, but Adjust still receives the URL; null is refused.
        assertTrue(ui.handleOpenUrl("icefarm://open?ADXID="));
        assertEquals(Collections.emptyList(), AdXConnect.getEvents());
        assertEquals(Uri.parse("icefarm://open?ADXID="), Adjust.getLastOpenedUrl());
        assertFalse(ui.handleOpenUrl(null));
    }

    @Test
    public void headTrackingReachesTheEngineWhileTheGameIsResumed() throws Exception {
        // Set before launch, since the listener is registered while the game starts.
        HeadTrackingManager.setTestAvailable(true);
        PlatformUI ui = launch();
        assertTrue(ui.isHeadTreackingAvailable());
        // The event's three floats reach the engine as strings.
        HeadTrackingManager.deliverTestEvent(new HeadTrackingEvent(1.5f, -2.25f, 300.5f));
        assertEquals(Arrays.asList(Arrays.asList("1.5", "-2.25", "300.5")), Engine.calls("nativeOnHeadTrackingData"));

        // The listener is removed on pause and added again on resume.
        controller.pause();
        assertEquals(0, HeadTrackingManager.getTestListenerCount());
        controller.resume();
        assertEquals(1, HeadTrackingManager.getTestListenerCount());
    }

    @Test
    public void noHeadTrackingOnADeviceWithout() {
        // Without availability no listener is registered.
        assertFalse(launch().isHeadTreackingAvailable());
        assertEquals(0, HeadTrackingManager.getTestListenerCount());
    }
}

/*
 * Drives the IceFarm activity through Robolectric from its launcher intent and checks which calls
 * reach the engine, in what order and with what arguments. Device opens and closes the activity,
 * hands its game view a surface and finds that view, while Engine keeps the calls by name with
 * their arguments as strings and can be told what a call returns. Each test starts with the Engine
 * and Adjust records cleared, and tearDown closes whatever activity is left in the controller
 * field, so one test's calls never show up in the next. assertInOrder checks the order of calls
 * but lets other calls fall between the expected ones.
 */
package com.ralvanex.icefarm.ru;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.adjust.sdk.Adjust;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.host.Device;
import com.ralvanex.host.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J1 to J6: the game launched from its launcher intent, as the manifest joins it, with the engine
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Set by the tests that launch through Device; tearDown closes whatever it holds, so a test
     * that relaunches must store the new controller here.
     */
    private ActivityController<IceFarm> controller;

    @Before
    public void setUp() {
        // Clears the recorded calls and any answers set before, so that the get(0) lookups below
        // see this test's first call of each name.
        Engine.reset();
        Adjust.reset();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            Device.close(controller);
        }
    }

    /**
     * Passes when the expected names occur in this order, not necessarily next to each other; a
     * missing or misplaced name fails with the position searched from and the whole list.
     */
    private static void assertInOrder(List<String> names, String... expected) {
        int from = 0;
        for (String name : expected) {
            // Only the part after the previous match is searched, so a name that also occurs
            // earlier cannot satisfy a later expectation.
            int i = names.subList(from, names.size()).indexOf(name);
            assertTrue(name + " after position " + from + " in " + names, i >= 0);
            // For names [a, x, b] and expected (a, b): a is found at 0, so from becomes 1; b is at
            // index 1 of [x, b], so from becomes 3.
            from += i + 1;
        }
    }

    @Test
    public void launchRunsTheEngineFromStartToDestroy() throws Exception {
        controller = Device.launch();
        IceFarm activity = controller.get();

        // The start-up sequence is checked up to nativeOnResume; any other calls may fall between
        // these names.
        assertInOrder(Engine.names(), "nativeCreate", "nativeSetPaths", "nativeSetPlatformInfo", "nativeSetMemoryInfo",
                "nativeSetLanguageCode", "nativeSetTouchSlop", "nativeDeviceInfo", "nativeInit", "nativeOnStart", "nativeOnResume");
        // Every path passed with nativeSetPaths must already exist as a directory when the engine
        // gets it.
        for (String dir : Engine.calls("nativeSetPaths").get(0)) {
            assertTrue(dir, new File(dir).isDirectory());
        }
        List<String> platform = Engine.calls("nativeSetPlatformInfo").get(0);
        assertEquals("android", platform.get(0));
        // The fifth platform field must be filled; deviceUidStaysTheSameAcrossLaunches compares
        // the same field across two launches.
        assertFalse(platform.get(4).isEmpty());
        assertEquals("ACountryView", Device.gameView(activity).getClass().getSimpleName());

        Device.giveSurface(activity, 1280, 720);
        // Moves the main looper clock 200 ms ahead so that rendering, started once the surface
        // exists, can produce frames; the floor of five frames below depends on this.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        SurfaceView view = Device.gameView(activity);
        // GL init gets the view's own width and height, while the resize gets the 1280x720 surface
        // that was given.
        assertEquals(Arrays.asList("" + view.getWidth(), "" + view.getHeight()), Engine.calls("nativeOnGLInit").get(0));
        assertEquals(Arrays.asList("1280", "720"), Engine.calls("nativeOnGLResize").get(0));
        assertTrue(Engine.calls("nativeGLRender").size() >= 5);

        Device.close(controller);
        // Rendering goes on until the pause, and the GL context is torn down between nativeOnPause
        // and nativeOnStop.
        assertInOrder(Engine.names(), "nativeGLRender", "nativeOnPause", "nativeOnGLDeinit", "nativeOnStop", "nativeDestroy");
        int frames = Engine.calls("nativeGLRender").size();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        // Another 200 ms after close must add no frame, which shows that rendering really stopped.
        assertEquals(frames, Engine.calls("nativeGLRender").size());
    }

    @Test
    public void deviceUidStaysTheSameAcrossLaunches() throws Exception {
        controller = Device.launch();
        // Two launches in one process; the second must send the same fifth platform field, so that
        // value is not made anew on each launch.
        Device.close(controller);
        controller = Device.launch();
        List<List<String>> infos = Engine.calls("nativeSetPlatformInfo");
        assertEquals(2, infos.size());
        assertEquals(infos.get(0).get(4), infos.get(1).get(4));
    }

    @Test
    public void activityFinishesWhenTheEngineRefusesInit() throws Exception {
        Engine.answer("nativeInit", "false");
        // Only create() runs, and the controller is kept in a local, so tearDown has nothing to
        // close; the refused init must finish the activity, destroy the engine and drop the
        // GameMain instance within onCreate itself.
        ActivityController<IceFarm> c = org.robolectric.Robolectric.buildActivity(IceFarm.class, Device.launcherIntent()).create();
        assertTrue(c.get().isFinishing());
        assertTrue(Engine.names().contains("nativeDestroy"));
        assertFalse(GameMain.haveInstance());
    }

    @Test
    public void backGoesToTheEngineFirstThenToTheQuitPrompt() throws Exception {
        controller = Device.launch();
        IceFarm activity = controller.get();

        // When the engine answers true it keeps the back press, and no quit prompt may appear.
        Engine.answer("nativeOnBackPressed", "true");
        activity.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The reset also drops the true answer, so back now reaches the prompt; the single
        // recorded call shows the engine is still asked first.
        Engine.reset();
        activity.onBackPressed();
        assertEquals(1, Engine.calls("nativeOnBackPressed").size());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(activity.getString(R.string.quit_alert_text), shadowOf(prompt).getMessage().toString());
        assertEquals(activity.getString(R.string.quit_alert_no), prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // The negative button only closes the prompt, and the activity goes on running.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(prompt.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The back key pressed on the prompt closes it the same way as the negative button.
        prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
        assertFalse(prompt.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.quit_alert_yes), prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Only the positive button finishes the activity.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void touchesReachTheEngineWithYFlipped() throws Exception {
        controller = Device.launch();
        Device.giveSurface(controller.get(), 1280, 720);
        SurfaceView view = Device.gameView(controller.get());
        // Cleared after the surface is set up, so the name list below holds nothing but the touch.
        Engine.reset();

        long now = SystemClock.uptimeMillis();
        // A single pointer goes down at x 10, y 20.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0);
        assertTrue(view.onTouchEvent(down));
        assertEquals(Arrays.asList("nativeMotionDown", "nativeMotionAppendPoint", "nativeMotionSend"), Engine.names());
        assertEquals("true", Engine.calls("nativeMotionDown").get(0).get(0));
        List<String> point = Engine.calls("nativeMotionAppendPoint").get(0);
        assertEquals(0, Integer.parseInt(point.get(0)));
        assertEquals(10f, Float.parseFloat(point.get(1)), 0.001f);
        // The engine's y axis runs the other way: y becomes height minus y minus 1, so 20 becomes
        // 699 in a view 720 pixels tall.
        assertEquals(view.getHeight() - 20f - 1, Float.parseFloat(point.get(2)), 0.001f);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void launchSendsTheDisplayParadigmAndScale() throws Exception {
        controller = Device.launch();
        List<String> info = Engine.calls("nativeDeviceInfo").get(0);
        // Width, height and paradigm 1 come first, followed by the scale and the dpi.
        assertEquals(Arrays.asList("1280", "720", "1"), info.subList(0, 3));
        assertEquals(0.9387, Double.parseDouble(info.get(3)), 0.0001);
        assertEquals(320.0, Double.parseDouble(info.get(4)), 1.0);
    }

    @Test
    public void paradigmAndScaleFollowTheScreenRules() {
        // The launch is needed only because GameMainRules goes through GameMain.instance().
        controller = Device.launch();
        // 800x480 phone: the size ladder gives phone, the 700x350 rule makes it hi-res
        assertEquals(1, GameMainRules.theme(800, 480, 4.0));
        // 1280x720 at 4.7 inches: tablet by size, hi-res below 6 inches; scale 1.125 x 0.834375
        assertEquals(1, GameMainRules.theme(1280, 720, 4.7));
        // 1.125 times 0.834375 is 0.938671875, which lies within 0.0001 of 0.9387.
        assertEquals(0.9387, GameMainRules.scale(1280, 720, 4.7, 1), 0.0001);
        // 1280x800 at 9.4 inches: tablet, and the theme fits, so no scaling
        assertEquals(2, GameMainRules.theme(1280, 800, 9.4));
        // The delta is zero because no scaling means exactly 1.0.
        assertEquals(1.0, GameMainRules.scale(1280, 800, 9.4, 2), 0.0);
        // 1024x552: tablet, scaled to fit 0.92 x 0.95
        assertEquals(0.874, GameMainRules.scale(1024, 552, 7.0, 2), 0.0001);
        // 2048x1536 at 9.7 inches: tablet hi-res; 1600x1000 joins it by the 1500x1000 rule
        assertEquals(3, GameMainRules.theme(2048, 1536, 9.7));
        assertEquals(3, GameMainRules.theme(1600, 1000, 10.0));
        // a small phone at 7 inches is counted as a tablet
        assertEquals(2, GameMainRules.theme(480, 320, 7.0));
        // 160 dpi: 1280x800 is 8 by 5 inches
        assertEquals(Math.sqrt(89), com.ralvanex.acountry.DisplayUtils.getInches(1280, 800, 160, 160), 1e-9);
    }

    /** The paradigm rules as the engine asks for them, through the launched game's PlatformUI. */
    private static final class GameMainRules {
        /**
         * Both helpers need a launched game, because they go through GameMain.instance().
         */
        static int theme(int w, int h, double inches) {
            return GameMain.instance().getPlatformUI().getTheme(w, h, inches);
        }

        static double scale(int w, int h, double inches, int theme) {
            return GameMain.instance().getPlatformUI().getScale(w, h, inches, theme);
        }
    }

    @Test
    public void launchUrlGoesToTheEngineThenToThePlatform() throws Exception {
        Intent intent = Device.launcherIntent().setData(Uri.parse("icefarm://open?ADXID=abc"));
        controller = Device.launch(intent);
        // With no answer set the engine does not claim the URL, so it is also passed on to Adjust.
        assertEquals(Arrays.asList("icefarm://open?ADXID=abc"), Engine.calls("nativeHandleUrl").get(0));
        assertEquals(Uri.parse("icefarm://open?ADXID=abc"), Adjust.getLastOpenedUrl());
        Device.close(controller);

        // Cleared so that the null below can only come from the second launch.
        Adjust.reset();
        // Once the engine claims the URL, Adjust must not receive it.
        Engine.answer("nativeHandleUrl", "true");
        controller = Device.launch(intent);
        assertNull(Adjust.getLastOpenedUrl());
    }

    @Test
    public void lowMemoryAndTheTimersMemoryUpdateReachTheEngine() throws Exception {
        controller = Device.launch();
        Engine.reset();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 << 30 is 3,221,225,472 bytes, more than Integer.MAX_VALUE (2,147,483,647), so the
        // engine is expected to get that maximum.
        memory.availMem = 3L << 30;
        shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        controller.get().onLowMemory();
        // Memory is read again just before the low-memory call, so the engine sees the new figure
        // first.
        assertEquals(Arrays.asList("nativeSetMemoryInfo", "nativeOnLowMemory"), Engine.names());
        assertEquals(String.valueOf(Integer.MAX_VALUE), Engine.calls("nativeSetMemoryInfo").get(0).get(1));

        Device.giveSurface(controller.get(), 1280, 720);
        Engine.reset();
        // With the surface given, a timer is expected to refresh memory and send
        // nativeUpdateMemoryInfo within 11 seconds of simulated time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertInOrder(Engine.names(), "nativeSetMemoryInfo", "nativeUpdateMemoryInfo");
    }
}

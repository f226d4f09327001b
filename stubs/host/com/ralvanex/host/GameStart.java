package com.ralvanex.host;

import android.app.AlertDialog;

import com.ralvanex.icefarm.ru.IceFarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test): plays an Android device under Robolectric with the engine stand-in. It
 * launches IceFarm from the manifest's launcher intent, gives its view a 1280x720 surface, lets
 * the render timer run frames for a second, presses Back, then pauses it, takes the surface,
 * stops and destroys it, and prints what the engine received. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class GameStart {
    @Test
    public void play() throws Exception {
        Engine.reset();
        ActivityController<IceFarm> controller = Device.launch();
        IceFarm activity = controller.get();
        Device.giveSurface(activity, 1280, 720);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        activity.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        boolean promptShown = prompt != null && prompt.isShowing();

        Device.close(controller);

        System.out.println("=== What the engine received ===");
        // Consecutive nativeGLRender lines are counted into one run and printed as a single line
        // once another call or the end interrupts them; three in a row print "nativeGLRender x3".
        int frames = 0;
        for (String call : Engine.calls()) {
            if (call.equals("nativeGLRender")) {
                frames++;
            } else {
                if (frames > 0) {
                    System.out.println("nativeGLRender x" + frames);
                    frames = 0;
                }
                System.out.println(call);
            }
        }
        if (frames > 0) {
            System.out.println("nativeGLRender x" + frames);
        }
        System.out.println("=== Back: " + (promptShown ? "the engine declined, the quit prompt showed" : "the engine handled it") + " ===");
    }
}

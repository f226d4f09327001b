/*
 * Drives an IceFarm activity through Robolectric's lifecycle: launch builds and sets it up from
 * the launcher intent, giveSurface and takeSurface call the game view's SurfaceHolder callbacks
 * directly, and close pauses the activity, withdraws the surface, then stops and destroys it,
 * skipping one already destroyed.
 */
package com.ralvanex.host;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.icefarm.ru.IceFarm;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Part of the start, and used by the tests: plays the Android device under Robolectric. It
 * launches IceFarm as the launcher does, gives its view a surface and takes it down again.
 */
public final class Device {
    private Device() {
    }

    public static Intent launcherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public static ActivityController<IceFarm> launch() {
        return launch(launcherIntent());
    }

    public static ActivityController<IceFarm> launch(Intent intent) {
        return Robolectric.buildActivity(IceFarm.class, intent).setup();
    }

    /** surfaceCreated then surfaceChanged, as a device calls them on the game's view. */
    public static void giveSurface(ACountry activity, int width, int height) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(gameView(activity)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, PixelFormat.RGB_565, width, height);
        }
    }

    /** surfaceDestroyed, as a device calls it when the game's window is hidden. */
    public static void takeSurface(ACountry activity) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(gameView(activity)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceDestroyed(holder);
        }
    }

    /** The content view, which the game's view is. */
    public static SurfaceView gameView(ACountry activity) {
        return (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Pause, the surface taken, stop and destroy, as a device closes the game. */
    public static void close(ActivityController<IceFarm> controller) {
        IceFarm activity = controller.get();
        if (!activity.isDestroyed()) {
            controller.pause();
            if (activity.getCountryView() != null) {
                takeSurface(activity);
            }
            controller.stop().destroy();
        }
    }
}

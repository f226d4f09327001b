// Stand-in for the Adjust attribution SDK's Adjust entry point: nothing is sent anywhere. It records
// what it was given (static getters below, for tests) and reports an "Organic" attribution.
package com.adjust.sdk;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class Adjust {
    private static final String TAG = "Adjust";

    private static AdjustConfig sConfig;
    private static int sCreateCount;
    private static Uri sLastOpenedUrl;
    private static boolean sResumed;
    private static int sResumeCount;
    private static int sPauseCount;

    private Adjust() {
    }

    /**
     * The first valid config is kept; later calls are ignored, as the SDK starts once. The
     * attribution listener then gets an "Organic" attribution, posted on the main looper.
     */
    public static synchronized void onCreate(AdjustConfig config) {
        if (config == null || !config.isValid()) {
            Log.e(TAG, "AdjustConfig not initialized correctly");
            return;
        }
        if (sConfig != null) {
            Log.e(TAG, "Adjust already initialized");
            return;
        }
        sConfig = config;
        sCreateCount++;
        final OnAttributionChangedListener listener = config.getOnAttributionChangedListener();
        if (listener != null) {
            final AdjustAttribution attribution = AdjustAttribution.organic();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onAttributionChanged(attribution);
                }
            });
        }
    }

    public static synchronized void onResume() {
        sResumed = true;
        sResumeCount++;
    }

    public static synchronized void onPause() {
        sResumed = false;
        sPauseCount++;
    }

    public static synchronized void appWillOpenUrl(Uri url) {
        // The URL is only stored for getLastOpenedUrl and nothing is tracked from it. The SDK
        // reports a deep-link click from it.
        sLastOpenedUrl = url;
    }

    // ---- read back by tests

    /** The config the SDK was started with, or null. */
    public static synchronized AdjustConfig getConfig() {
        return sConfig;
    }

    /** How many times onCreate started the SDK (0 or 1 until reset). */
    public static synchronized int getCreateCount() {
        return sCreateCount;
    }

    public static synchronized Uri getLastOpenedUrl() {
        return sLastOpenedUrl;
    }

    /** True after onResume until the next onPause. */
    public static synchronized boolean isResumed() {
        return sResumed;
    }

    public static synchronized int getResumeCount() {
        return sResumeCount;
    }

    public static synchronized int getPauseCount() {
        return sPauseCount;
    }

    /** Forgets everything recorded, for the next test. */
    public static synchronized void reset() {
        sConfig = null;
        sCreateCount = 0;
        sLastOpenedUrl = null;
        sResumed = false;
        sResumeCount = 0;
        sPauseCount = 0;
    }
}

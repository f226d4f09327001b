// Stand-in for the Facebook SDK, written for this project: holds the app id and context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context context;
    private static String applicationId;

    private FacebookSdk() {}

    public static void sdkInitialize(Context c) {
        // Only the context is kept, while the SDK also reads the app id from the manifest
        // meta-data.
        context = c == null ? null : c.getApplicationContext();
    }

    public static void setApplicationId(String id) { applicationId = id; }

    public static String getApplicationId() { return applicationId; }

    public static Context getApplicationContext() { return context; }

    public static void addLoggingBehavior(LoggingBehavior behavior) {}

    /** Test hook: forgets the app id, context, current token and profile, and every tracker. */
    public static void resetForTests() {
        context = null;
        applicationId = null;
        AccessToken.current = null;
        Profile.current = null;
        AccessTokenTracker.LIVE.clear();
        ProfileTracker.LIVE.clear();
    }
}

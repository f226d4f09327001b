// Stand-in for the Google Cloud Messaging client library's GCMRegistrar: registration is played
// on this machine. register() makes an id and hands it to the app's own <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {
    static final String TAG = "GCMRegistrar";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_SENDER = "sender";

    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** The push service needs Android 2.2 (API 8) or later. */
    public static void checkDevice(Context context) {
        // Only the API level is checked, while the library also throws when the device lacks the
        // Google services framework package.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * Throws IllegalStateException when the manifest does not declare the
     * <package>.permission.C2D_MESSAGE permission. A missing GCMIntentService is only logged.
     */
    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        String permission = packageName + ".permission.C2D_MESSAGE";
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (!declaresPermission(pm, packageName, permission)) {
                throw new IllegalStateException("Application does not define permission " + permission);
            }
        }
        // The library checks the broadcast receivers for the c2dm actions and throws when they are
        // missing, but here only the service is looked up and its absence is only logged.
        try {
            pm.getServiceInfo(new ComponentName(packageName, serviceClassName(context)), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "No service " + serviceClassName(context) + " declared in the manifest");
        }
    }

    private static boolean declaresPermission(PackageManager pm, String packageName, String permission) {
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (info.permissions != null) {
                for (PermissionInfo p : info.permissions) {
                    if (permission.equals(p.name)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // falls through: not declared
        }
        return false;
    }

    /** The stored registration id, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        // The library also gives "" when the app's version has changed since the id was stored,
        // but no version is kept here.
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    /**
     * Asynchronous, as with the real service: on the main looper a new id is made, stored and sent
     * to <package>.GCMIntentService as a REGISTRATION intent with the extra "registration_id".
     */
    public static void register(final Context context, final String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final String senders = join(senderIds);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ACTION_REGISTRATION);
                if (senders.length() == 0) {
                    intent.putExtra(EXTRA_ERROR, "INVALID_SENDER");
                } else {
                    // The id is made here from the senders and a random UUID, while the library
                    // gets it from the Google servers through the framework's registration
                    // service.
                    String regId = senders + ":" + UUID.randomUUID().toString();
                    setRegistrationId(app, regId);
                    intent.putExtra(EXTRA_REGISTRATION_ID, regId);
                }
                intent.putExtra(EXTRA_SENDER, senders);
                intent.setComponent(new ComponentName(app.getPackageName(), serviceClassName(app)));
                app.startService(intent);
            }
        });
    }

    /** Nothing is held between calls here, so there is nothing to release. */
    public static void onDestroy(Context context) {
        Log.v(TAG, "onDestroy");
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(KEY_REG_ID, regId == null ? "" : regId).apply();
    }

    /** The library's convention: the app's service is <application package>.GCMIntentService. */
    static String serviceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String join(String[] ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (id == null || id.length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }
}

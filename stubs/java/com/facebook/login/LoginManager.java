// Stand-in for the Facebook SDK, written for this project: a login goes out as an activity for
// result and its outcome comes back through CallbackManager.onActivityResult.
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.*;

import java.util.*;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.stand_in.LOGIN";
    /** Request extras: ArrayList<String> of permissions, boolean publish, String app id. */
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_PUBLISH = "publish";
    public static final String EXTRA_APP_ID = "app_id";
    /** Result extras: String token, user id, granted (comma-joined; absent: as asked) and error;
     *  expires_in a number of seconds (absent or 0: never expires). */
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_EXPIRES_IN = "expires_in";
    public static final String EXTRA_GRANTED = "granted";
    public static final String EXTRA_ERROR = "error";

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;
    private List<String> pending = new ArrayList<String>();

    LoginManager() {}

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        callbackManager.registerCallback(CallbackManager.LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                deliver(resultCode, data, callback);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, List<String> permissions) {
        logIn(activity, permissions, false);
    }

    public void logInWithPublishPermissions(Activity activity, List<String> permissions) {
        logIn(activity, permissions, true);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /**
     * Both login entry points arrive here without a check, while the SDK's read login throws a
     * FacebookException on a publish permission and its publish login throws one on a read
     * permission.
     */
    private void logIn(Activity activity, List<String> permissions, boolean publish) {
        pending = new ArrayList<String>(permissions);
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        intent.putExtra(EXTRA_PUBLISH, publish);
        intent.putExtra(EXTRA_APP_ID, FacebookSdk.getApplicationId());
        try {
            // The SDK starts its own login activity or the Facebook app, but here the Intent goes
            // to whatever activity handles ACTION_LOGIN.
            activity.startActivityForResult(intent, CallbackManager.LOGIN_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            if (callback != null) callback.onError(new FacebookException("Log in attempt failed: no login activity"));
        }
    }

    private void deliver(int resultCode, Intent data, FacebookCallback<LoginResult> cb) {
        if (resultCode != Activity.RESULT_OK) {
            cb.onCancel();
            return;
        }
        Bundle extras = data == null || data.getExtras() == null ? new Bundle() : data.getExtras();
        String error = extras.getString(EXTRA_ERROR), token = extras.getString(EXTRA_ACCESS_TOKEN);
        if (error != null || token == null) {
            cb.onError(new FacebookException(error != null ? error : "Login result carries no access token"));
            return;
        }
        String g = extras.getString(EXTRA_GRANTED);
        Set<String> granted = new HashSet<String>(g == null ? pending : Arrays.asList(g.split(",")));
        granted.remove("");
        Object e = extras.get(EXTRA_EXPIRES_IN);
        long seconds = e instanceof Number ? ((Number) e).longValue() : 0;
        Date expires = seconds > 0 ? new Date(System.currentTimeMillis() + seconds * 1000L) : null;
        AccessToken at = new AccessToken(token, FacebookSdk.getApplicationId(),
                extras.getString(EXTRA_USER_ID), granted, expires);
        AccessToken.setCurrentAccessToken(at);
        // The SDK's result also carries the recently denied permissions, but only the granted ones
        // are kept here.
        Set<String> recent = new HashSet<String>(pending);
        recent.retainAll(granted);
        cb.onSuccess(new LoginResult(at, recent));
    }
}

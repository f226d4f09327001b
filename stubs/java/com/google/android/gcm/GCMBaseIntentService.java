// Stand-in for the Google Cloud Messaging client library's GCMBaseIntentService: the base of the
// app's own <package>.GCMIntentService. It turns c2dm intents into the four callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {
    private final String[] mSenderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        mSenderIds = senderIds;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    /** A push message: the intent's extras are the message data. */
    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    /**
     * REGISTRATION with "registration_id" stores the id and calls onRegistered; with
     * "unregistered" clears it and calls onUnregistered; with "error" calls onError.
     * RECEIVE calls onMessage. Public, so a test can hand an intent straight to the service.
     */
    @Override
    public final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext() != null ? getApplicationContext() : this;
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            if (regId != null) {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else if (unregistered != null) {
                String old = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, old);
            } else if (error != null) {
                // Every error goes to onError, while the library retries SERVICE_NOT_AVAILABLE
                // with backoff after asking onRecoverableError.
                onError(context, error);
            } else {
                Log.w(GCMRegistrar.TAG, "REGISTRATION intent without result");
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            // Every message goes to onMessage, while the library sends deleted_messages notices to
            // onDeletedMessages, which this stub lacks.
            onMessage(context, intent);
        } else {
            Log.w(GCMRegistrar.TAG, "Unknown intent action: " + action);
        }
    }
}

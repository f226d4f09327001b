/*
 * Receives GCM callbacks. A new registration id goes to the running game. An incoming message's
 * extras are split into its title and text and a map of the rest, then handed to
 * ACountry.generateNotification, with sound off when silent push mode is set. Unregistration and
 * errors are only logged.
 */
package com.ralvanex.icefarm.ru;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Globals;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.Preferences;

import java.util.HashMap;

/**
 * The push service that GCM starts: the registration id goes to the engine, and a message
 * ("title", "message", the other extras as custom data) becomes a notification.
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        // The sender id from the game config is what the base service registers with.
        super(GameConfig.getGCMSenderId());
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Logger.info("[GCM] registered, reg_id: " + registrationId);
        // The id is passed on only while a game instance exists; otherwise it is just logged.
        if (GameMain.haveInstance())
            GameMain.instance().setGCMRegistrationId(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Logger.info("[GCM] unregistered, reg_id: " + registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        HashMap<String, String> custom_data = new HashMap<String, String>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Title and message reach the notification by name, so only the other extras
                // become custom data.
                if (!key.equals("title") && !key.equals("message"))
                    custom_data.put(key, extras.getString(key));
            }
        }

        // 1 is silent mode, as PlatformUI.setSilentPushMode stores it
        boolean sound_on = new Preferences(context).getInt(Globals.APPLICATION_SETTINGS_KEY, Globals.APPLICATION_SETTINGS_SILENT_PUSH_MODE_KEY, Globals.APPLICATION_SETTINGS_SILENT_PUSH_MODE_DEFAULT_VALUE) != 1;
        ACountry.generateNotification(context, intent.getStringExtra("title"), intent.getStringExtra("message"), custom_data, true, sound_on);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Logger.error("[GCM] error: " + errorId);
    }
}

/*
 * Game activity built on ACountry that loads the native library "aicefarm" when the class is first
 * initialised, logging a failure rather than throwing. It answers name queries from GameConfig and
 * string resources and sends help and support requests to HttpDialog.showHelp. A back press goes
 * to the superclass first, and only when that returns false does a quit confirmation dialog
 * appear.
 */
package com.ralvanex.icefarm.ru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.HttpDialog;
import com.ralvanex.acountry.Logger;

import java.util.HashMap;

public class IceFarm extends ACountry {

    @Override
    public void showGPSErrorMessage() {
            Logger.info(getString(R.string.gps_login_error));
    }

    

    @Override
    public void onBackPressed() {
        
        Logger.info("[IceFarm2 ACTIVITY] onBackPressed");
        // A true result means the superclass dealt with the press, so no dialog is built.
        boolean handled = super.onBackButtonPressed();
        if(!handled)
        {
            // The dialog is not cancelable by touching outside it, so it closes only through its
            // buttons or the key listener below.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.quit_alert_text))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.quit_alert_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Only the positive button finishes the activity; the negative one
                            // just dismisses the dialog.
                            IceFarm.this.finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.quit_alert_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            boolean handled = false;


                            // Back inside the dialog cancels it and returns true to consume the
                            // key, so it does not reach onBackPressed again; other keys return
                            // false and get default handling.
                            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                            {
                                Logger.info("[ACTIVITY] sub call onBackPressed");
                                dialog.cancel();
                                handled = true;
                            }

                            return handled;
                        }
                    });
            AlertDialog alert = builder.create();

            alert.show();
        }

    }

    @Override
    public String getApplicationName()
    {
        return GameConfig.getPackageName();
    }

    @Override
    public String getLocalizeApplicationName()
    {
        return getResources().getString(R.string.app_name);
    }

    /**
     * Static, so the preferences name can be read without an activity instance.
     */
    public static String getPreferencesName()
    {
        return GameConfig.getPreferencesName();
    }


    static
    {
        // Catching Throwable is needed because a missing native library raises an Error, not an
        // Exception; only its message is logged.
        try
        {
            Log.i("[IceFarm2]","Will load: aicefarm");
            System.loadLibrary("aicefarm");
        }
        catch(Throwable e)
        {
            Log.i("[IceFarm2]","Exception loading library " + e.getMessage());
        }
    }
    
     @Override    
     public boolean openHtmlSupportWindow(String anchor) {
           // Support requests always pass an empty parameter map, unlike openHtmlHelpWindow, which
           // forwards the caller's map.
           HashMap<String, String> params = new HashMap<String, String>();

        return HttpDialog.showHelp(this, anchor, params);
    }

    @Override    
    public boolean openHtmlHelpWindow(String anchor, HashMap<String, String> parameters) {
        return HttpDialog.showHelp(this, anchor, parameters);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }



}

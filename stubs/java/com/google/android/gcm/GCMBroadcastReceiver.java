// Stand-in for the Google Cloud Messaging client library's GCMBroadcastReceiver: forwards c2dm
// broadcasts (REGISTRATION, RECEIVE) to the app's <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent forward = new Intent(intent);
        forward.setClassName(context.getPackageName(), getGCMIntentServiceClassName(context));
        // The service is started directly, while the library first takes a wake lock for it.
        context.startService(forward);
    }

    /** <application package>.GCMIntentService, as the library names it. */
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMRegistrar.serviceClassName(context);
    }
}

// Stand-in for Google Play services, written for this project: the availability check.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	/** ConnectionResult.SUCCESS unless a test set another code with StandIn.setAvailability. */
	public static int isGooglePlayServicesAvailable(Context context) { return StandIn.availability; }
}

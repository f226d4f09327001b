// Stand-in for Google Play services, written for this project: the outcome of a connect.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int SERVICE_INVALID = 9;

	private final int errorCode;

	/**
	 * The library's constructor also takes the PendingIntent that hasResolution and the resolution
	 * depend on, and there is none here.
	 */
	public ConnectionResult(int errorCode) { this.errorCode = errorCode; }

	public int getErrorCode() { return errorCode; }

	/** Only a missing sign-in is resolved, by the sign-in activity. */
	public boolean hasResolution() { return errorCode == SIGN_IN_REQUIRED; }

	/** Starts the sign-in activity (StandIn.ACTION_SIGN_IN) for result. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (hasResolution()) {
			activity.startActivityForResult(new Intent(StandIn.ACTION_SIGN_IN), requestCode);
		}
	}

	@Override
	public String toString() { return "ConnectionResult{statusCode=" + errorCode + "}"; }
}

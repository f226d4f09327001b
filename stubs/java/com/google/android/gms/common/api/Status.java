// Stand-in for Google Play services, written for this project: the status of a call (0: success).
package com.google.android.gms.common.api;

public final class Status {
	private final int statusCode;

	public Status(int statusCode) { this.statusCode = statusCode; }

	public int getStatusCode() { return statusCode; }
}

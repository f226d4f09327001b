// Stand-in for Google Play services, written for this project: an OAuth scope a client asks for.
package com.google.android.gms.common.api;

public final class Scope {
	public Scope(String uri) {
	}
}

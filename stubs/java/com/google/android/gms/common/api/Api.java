// Stand-in for Google Play services, written for this project: an API a client is built with.
package com.google.android.gms.common.api;

public final class Api {
	public Api(String name) {
	}
}

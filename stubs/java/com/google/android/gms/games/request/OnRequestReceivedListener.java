// Stand-in for Google Play services, written for this project: told of requests as they arrive.
package com.google.android.gms.games.request;

public interface OnRequestReceivedListener {
	void onRequestReceived(GameRequest request);
	void onRequestRemoved(String requestId);
}

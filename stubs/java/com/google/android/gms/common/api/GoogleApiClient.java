// Stand-in for Google Play services, written for this project: the client of the service.
// connect() answers later on the main looper: onConnected when StandIn has a signed-in account,
// else onConnectionFailed (SIGN_IN_REQUIRED, or the code set by StandIn.setAvailability).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.StandIn;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final ConnectionCallbacks callbacks;
		private final OnConnectionFailedListener failedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		/**
		 * The API is dropped, so build() never checks that one was added, where Play services'
		 * build() fails when no API was added.
		 */
		public Builder addApi(Api api) { return this; }

		public Builder addScope(Scope scope) { return this; }

		public GoogleApiClient build() { return new GoogleApiClient(callbacks, failedListener); }
	}

	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private boolean connected;
	private boolean connecting;
	private int attempt;  // a disconnect drops the answer of a connect on its way

	GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	public boolean isConnected() { return connected; }

	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		final int current = ++attempt;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (current != attempt) {
					return;
				}
				connecting = false;
				int code = StandIn.connectCode();
				if (code == ConnectionResult.SUCCESS) {
					connected = true;
					callbacks.onConnected(StandIn.takeConnectionHint());
				} else {
					failedListener.onConnectionFailed(new ConnectionResult(code));
				}
			}
		});
	}

	public void disconnect() {
		connected = false;
		connecting = false;
		attempt++;
	}
}

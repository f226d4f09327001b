/*
 * Reads the advertising id by binding to the Play services advertising-id service and calling its
 * first binder transaction by hand with Parcels. The calling thread waits on a latch until the
 * connection callback hands over the binder. That callback comes through the main thread, so
 * waiting on the main thread would block its own callback, and the method refuses it. Every
 * failure surfaces as an exception, and the parcels and the binding are released in the finally
 * block whatever happens.
 */
package com.ralvanex.acountry.advertising;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The advertising id, read from Google Play services' advertising-id service: a bind, then the
 * service's getId call over its binder. It blocks, so it must not run on the main thread.
 */
public class AdvertisingIdClient {
	private static final String SERVICES_PACKAGE = "com.google.android.gms";
	private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
	private static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
	private static final int TRANSACTION_GET_ID = IBinder.FIRST_CALL_TRANSACTION;

	public static final class AdInfo {
		private final String mId;

		AdInfo(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}
	}

	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("advertising id requested on the main thread");
		}
		// throws when Google Play services is not installed
		context.getPackageManager().getPackageInfo(SERVICES_PACKAGE, 0);

		// A one-element array lets the anonymous connection pass the binder back to this method.
		final IBinder[] binder = new IBinder[1];
		final CountDownLatch connected = new CountDownLatch(1);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder[0] = service;
				connected.countDown();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICES_PACKAGE);
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			throw new IOException("advertising id service unavailable");
		}
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// The wait lasts at most 10 seconds, and a timeout and a null binder both end in
			// IOException. The finally block still unbinds in either case.
			if (!connected.await(10, TimeUnit.SECONDS) || binder[0] == null) {
				throw new IOException("advertising id service not connected");
			}
			data.writeInterfaceToken(SERVICE_DESCRIPTOR);
			binder[0].transact(TRANSACTION_GET_ID, data, reply, 0);
			// Rethrows any exception the service wrote into the reply, before the id string is
			// read.
			reply.readException();
			return new AdInfo(reply.readString());
		} finally {
			reply.recycle();
			data.recycle();
			context.unbindService(connection);
		}
	}
}

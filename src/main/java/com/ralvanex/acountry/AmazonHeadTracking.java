/*
 * Connects the head tracking manager to one listener. onResume registers this object for events,
 * onPause unregisters it, and each event goes straight through to the listener. isAvailable tells
 * whether createInstance returned a manager.
 */
package com.ralvanex.acountry;

import android.content.Context;

import com.amazon.headtracking.HeadTrackingEvent;
import com.amazon.headtracking.HeadTrackingListener;
import com.amazon.headtracking.HeadTrackingManager;

/**
 * Wraps the device's head tracking: events are handed to the listener while the game is resumed.
 * Without head tracking on the device every call does nothing.
 */
public class AmazonHeadTracking implements HeadTrackingListener {
	public interface IReceiveHeadTrackingDataListener {
		void onReceiveHeadTrackingData(HeadTrackingEvent event);
	}

	private HeadTrackingManager mManager;
	private IReceiveHeadTrackingDataListener mListener;

	public AmazonHeadTracking(Context context, IReceiveHeadTrackingDataListener listener) {
		// A null manager means no head tracking; every method that uses the manager checks for
		// this.
		mManager = HeadTrackingManager.createInstance(context);
		mListener = listener;
	}

	@Override
	public void onHeadTrackingEvent(HeadTrackingEvent event) {
		// The event is passed on unchanged; the listener is fixed at construction.
		mListener.onReceiveHeadTrackingData(event);
	}

	public void onPause() {
		if (mManager != null) {
			mManager.unregisterListener(this);
		}
	}

	public void onResume() {
		if (mManager != null) {
			mManager.registerListener(this);
		}
	}

	public boolean isAvailable() {
		return mManager != null;
	}
}

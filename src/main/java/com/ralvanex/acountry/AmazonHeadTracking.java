package com.ralvanex.acountry;

import com.amazon.headtracking.HeadTrackingEvent;

/**
 * Skeleton: filled by the head tracking work.
 */
public class AmazonHeadTracking {
	public interface IReceiveHeadTrackingDataListener {
		void onReceiveHeadTrackingData(HeadTrackingEvent event);
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public boolean isAvailable() {
		return false;
	}
}

/*
 * Drives two self-rescheduling runnables on a Handler bound to the main looper, and each run posts
 * its next run before calling the delegate. start posts the first frame at once and the first
 * memory update after MEMORY_UPDATE_INTERVAL_MS, and mRunning stops a second start from doubling
 * them. stop removes both pending runnables.
 */
package com.ralvanex.acountry;

import android.os.Handler;
import android.os.Looper;

/**
 * The render timer on the main looper: a frame every FRAME_INTERVAL_MS and a memory update every
 * MEMORY_UPDATE_INTERVAL_MS while started. After reset the delegate hears nothing more.
 */
public class TimerHandler {
	public interface TimerHandlerDelegate {
		void onTimerFire();
		void onUpdateMemoryFire();
	}

	/**
	 * 16 ms gives about 62 frames a second.
	 */
	static final long FRAME_INTERVAL_MS = 16;
	static final long MEMORY_UPDATE_INTERVAL_MS = 10000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private TimerHandlerDelegate mDelegate;
	private boolean mRunning = false;

	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			// The next frame is posted before this one runs, so it falls due 16 ms after this run
			// began rather than after it ended. A stop called inside onTimerFire still removes the
			// run just posted.
			mHandler.postDelayed(this, FRAME_INTERVAL_MS);
			mDelegate.onTimerFire();
		}
	};

	private final Runnable mMemoryUpdate = new Runnable() {
		@Override
		public void run() {
			mHandler.postDelayed(this, MEMORY_UPDATE_INTERVAL_MS);
			mDelegate.onUpdateMemoryFire();
		}
	};

	public TimerHandler(TimerHandlerDelegate delegate) {
		mDelegate = delegate;
	}

	public void start() {
		if (!mRunning && mDelegate != null) {
			mRunning = true;
			mHandler.post(mFrame);
			// The first memory update waits a full interval instead of running at start.
			mHandler.postDelayed(mMemoryUpdate, MEMORY_UPDATE_INTERVAL_MS);
		}
	}

	public void stop() {
		mRunning = false;
		mHandler.removeCallbacks(mFrame);
		mHandler.removeCallbacks(mMemoryUpdate);
	}

	public void reset() {
		stop();
		// start checks the delegate, so after reset it does nothing.
		mDelegate = null;
	}
}

// Stand-in for the Amazon head tracking SDK's device access: a device without head tracking unless
// a test says otherwise (setTestAvailable), and events come only from a test (deliverTestEvent).
package com.amazon.headtracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class HeadTrackingManager {
    private static boolean sAvailable = false;
    private static final List<HeadTrackingListener> sListeners = new ArrayList<HeadTrackingListener>();

    private HeadTrackingManager() {
    }

    /** Null when the device has no head tracking (the default). */
    public static HeadTrackingManager createInstance(Context context) {
        synchronized (sListeners) {
            return sAvailable ? new HeadTrackingManager() : null;
        }
    }

    /** Adds the listener once; returns false for null. */
    public boolean registerListener(HeadTrackingListener listener) {
        if (listener == null) {
            return false;
        }
        synchronized (sListeners) {
            if (!sListeners.contains(listener)) {
                sListeners.add(listener);
            }
        }
        return true;
    }

    public void unregisterListener(HeadTrackingListener listener) {
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }

    // ---- test hooks

    /** Whether createInstance finds head tracking. Setting false also drops all listeners. */
    public static void setTestAvailable(boolean available) {
        synchronized (sListeners) {
            sAvailable = available;
            if (!available) {
                sListeners.clear();
            }
        }
    }

    /** Hands the event to every registered listener, on the calling thread. */
    public static void deliverTestEvent(HeadTrackingEvent event) {
        List<HeadTrackingListener> copy;
        synchronized (sListeners) {
            copy = new ArrayList<HeadTrackingListener>(sListeners);
        }
        for (HeadTrackingListener l : copy) {
            l.onHeadTrackingEvent(event);
        }
    }

    public static int getTestListenerCount() {
        synchronized (sListeners) {
            return sListeners.size();
        }
    }
}

// Stand-in for the Facebook SDK, written for this project: told when the current profile changes.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker {
    static final List<ProfileTracker> LIVE = new ArrayList<ProfileTracker>();

    public ProfileTracker() { LIVE.add(this); }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    /**
     * There is no startTracking here, unlike the SDK, so a tracker that has stopped stays stopped.
     */
    public void stopTracking() { LIVE.remove(this); }

    public boolean isTracking() { return LIVE.contains(this); }

    static void notifyAll(Profile old, Profile cur) {
        for (ProfileTracker t : new ArrayList<ProfileTracker>(LIVE)) {
            if (t.isTracking()) t.onCurrentProfileChanged(old, cur);
        }
    }
}

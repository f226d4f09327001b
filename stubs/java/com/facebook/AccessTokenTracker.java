// Stand-in for the Facebook SDK, written for this project: told when the current token changes.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    static final List<AccessTokenTracker> LIVE = new ArrayList<AccessTokenTracker>();

    public AccessTokenTracker() { LIVE.add(this); }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    /**
     * There is no startTracking here, unlike the SDK, so a tracker that has stopped stays stopped.
     */
    public void stopTracking() { LIVE.remove(this); }

    public boolean isTracking() { return LIVE.contains(this); }

    static void notifyAll(AccessToken old, AccessToken cur) {
        for (AccessTokenTracker t : new ArrayList<AccessTokenTracker>(LIVE)) {
            if (t.isTracking()) t.onCurrentAccessTokenChanged(old, cur);
        }
    }
}

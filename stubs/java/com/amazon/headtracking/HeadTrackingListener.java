// Stand-in for the Amazon head tracking SDK's listener interface.
package com.amazon.headtracking;

public interface HeadTrackingListener {
    void onHeadTrackingEvent(HeadTrackingEvent event);
}

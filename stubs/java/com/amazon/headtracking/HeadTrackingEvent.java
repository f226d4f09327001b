// Stand-in for the Amazon head tracking SDK's HeadTrackingEvent: the head position in millimetres.
package com.amazon.headtracking;

public class HeadTrackingEvent {
    public float x_mm;
    public float y_mm;
    public float z_mm;

    public HeadTrackingEvent() {
    }

    public HeadTrackingEvent(float x_mm, float y_mm, float z_mm) {
        this.x_mm = x_mm;
        this.y_mm = y_mm;
        this.z_mm = z_mm;
    }
}

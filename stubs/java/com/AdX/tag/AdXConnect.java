// Stand-in for the AdX tracking SDK's AdXConnect: events are not sent anywhere, only recorded in
// a static list that tests read back.
package com.AdX.tag;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdXConnect {
    /** One recorded event. */
    public static final class Event {
        public final String name;
        public final String data;
        public final String currency;

        Event(String name, String data, String currency) {
            this.name = name;
            this.data = data;
            this.currency = currency;
        }

        @Override
        public String toString() {
            return name + "|" + data + "|" + currency;
        }
    }

    private static final List<Event> sEvents = new ArrayList<Event>();

    private AdXConnect() {
    }

    public static void getAdXConnectEventInstance(Context context, String event, String data, String currency) {
        synchronized (sEvents) {
            sEvents.add(new Event(event, data, currency));
        }
    }

    /** A copy of the events recorded so far, oldest first. */
    public static List<Event> getEvents() {
        synchronized (sEvents) {
            return new ArrayList<Event>(sEvents);
        }
    }

    public static void clearEvents() {
        synchronized (sEvents) {
            sEvents.clear();
        }
    }
}

// Stand-in for the Adjust SDK's tracker, which no registry serves here. It keeps the events the
// app tracks in memory, where a test can read them; nothing is sent anywhere.
// Test hooks: getTrackedEvents(), reset().
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public final class Adjust {
    private static final List<AdjustEvent> trackedEvents = new ArrayList<AdjustEvent>();

    private Adjust() {
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (event != null) trackedEvents.add(event);
    }

    /** Test hook: the events tracked so far, oldest first. */
    public static synchronized List<AdjustEvent> getTrackedEvents() {
        return new ArrayList<AdjustEvent>(trackedEvents);
    }

    /** Test hook: forgets the tracked events. */
    public static synchronized void reset() {
        trackedEvents.clear();
    }
}

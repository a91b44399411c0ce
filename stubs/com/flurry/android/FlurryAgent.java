// Stand-in for the Flurry analytics agent, which no registry serves here. It keeps the sessions
// and events the app logs in memory, where a test can read them; nothing is sent anywhere.
// Test hooks: getLoggedEvents(), getActiveSessionCount(), reset().
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FlurryAgent {
    private static final List<String> events = new ArrayList<String>();
    private static int activeSessions = 0;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context) {
        activeSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (activeSessions > 0) activeSessions--;
    }

    public static synchronized void logEvent(String eventId) {
        events.add(eventId);
    }

    /** Test hook: the event ids logged so far, oldest first. */
    public static synchronized List<String> getLoggedEvents() {
        return new ArrayList<String>(events);
    }

    /** Test hook: sessions started and not yet ended. */
    public static synchronized int getActiveSessionCount() {
        return activeSessions;
    }

    /** Test hook: forgets all sessions and events. */
    public static synchronized void reset() {
        events.clear();
        activeSessions = 0;
    }
}

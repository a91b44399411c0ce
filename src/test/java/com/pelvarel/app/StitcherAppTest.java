/*
 * Tests two static parts of StitcherApp. One is broadcasts scheduled with a delay and cancelled by
 * the intent scheduleBroadcast returns. The other is counting started activities to decide whether
 * the app is in the foreground. Recorder collects the actions it receives as a local receiver;
 * Host counts the foreground and background calls made on it.
 */
package com.pelvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.pelvarel.receivers.StitcherBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StitcherAppTest {
    /**
     * Records each action through the onReceive(String, Intent) form that
     * StitcherBroadcastReceiver calls.
     */
    static class Recorder extends StitcherBroadcastReceiver {
        final List<String> actions = new ArrayList<>();

        Recorder() {
            super("Recorder");
        }

        @Override
        public void onReceive(String action, Intent intent) {
            actions.add(action);
        }
    }

    static class Host implements DialogHost {
        int foreground;
        int background;

        @Override
        public void onAppEnterForeground() {
            foreground++;
        }

        @Override
        public void onAppEnterBackground() {
            background++;
        }
    }

    @Test
    public void scheduledBroadcastFiresAfterItsDelayUnlessCancelled() {
        Recorder receiver = new Recorder();
        IntentFilter filter = new IntentFilter("SWIPE_NEXT");
        filter.addAction("CLOZE_ACTIVITY");
        receiver.registerLocalReceiver(filter);

        StitcherApp.scheduleBroadcast(new Intent("SWIPE_NEXT"), 1000L);
        Intent cloze = StitcherApp.scheduleBroadcast(new Intent("CLOZE_ACTIVITY"), 1000L);
        // Cancelling the returned intent and cancelling null both give null here.
        assertNull(StitcherApp.cancelBroadcast(cloze));
        assertNull(StitcherApp.cancelBroadcast(null));

        // Nothing arrives at 999 ms; one more millisecond reaches the 1000 ms delay, and only
        // SWIPE_NEXT arrives because CLOZE_ACTIVITY was cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(receiver.actions.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, receiver.actions.size());
        assertEquals("SWIPE_NEXT", receiver.actions.get(0));
        receiver.unregisterLocalReceiver();
    }

    @Test
    public void firstStartedActivityBringsAppForwardAndLastStoppedSendsItBack() {
        Host first = new Host();
        Host second = new Host();
        // With no activity started yet, the app counts as in the background.
        assertTrue(StitcherApp.isInBackground());

        StitcherApp.onActivityStarted(first);
        StitcherApp.onActivityStarted(second);
        // The second activity is still started, so stopping the first leaves the app in front.
        StitcherApp.onActivityStopped(first);
        assertFalse(StitcherApp.isInBackground());
        // Only the activity that brought the app forward is told so; the second start is not
        // reported.
        assertEquals(1, first.foreground);
        assertEquals(0, second.foreground);
        assertEquals(0, first.background);

        // The last stop sends the app to the background and tells the host being stopped.
        StitcherApp.onActivityStopped(second);
        assertTrue(StitcherApp.isInBackground());
        assertEquals(1, second.background);
    }
}

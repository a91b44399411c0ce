/*
 * Checks StitcherBroadcastReceiver through a Recorder subclass that logs each action it gets and
 * the thread it gets it on. One test sends from a worker thread and expects delivery on the main
 * thread. The other checks that repeated registering and unregistering keeps delivery to one and
 * does not throw.
 */
package com.pelvarel.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.pelvarel.app.StitcherApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StitcherBroadcastReceiverTest {
    /**
     * Records each delivery in order; both lists grow together, one entry per delivery.
     */
    static class Recorder extends StitcherBroadcastReceiver {
        final List<String> actions = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();

        Recorder() {
            super("Recorder");
        }

        @Override
        public void onReceive(String action, Intent intent) {
            actions.add(action);
            threads.add(Thread.currentThread());
        }

        @Override
        public void registerLocalReceiver() {
            // Listens only for TRANSPORT_READ_FAIL.
            registerLocalReceiver(new IntentFilter("TRANSPORT_READ_FAIL"));
        }
    }

    @Test
    public void broadcastFromWorkerThreadReachesReceiverOnMainThread() throws Exception {
        Recorder receiver = new Recorder();
        receiver.registerLocalReceiver();

        // The send happens on a separate thread.
        Thread worker = new Thread(() -> StitcherApp.c(new Intent("TRANSPORT_READ_FAIL")));
        worker.start();
        // join makes sure the send has finished before the main looper is idled.
        worker.join();
        // Delivery happens only when the main looper runs the queued work.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, receiver.actions.size());
        assertEquals("TRANSPORT_READ_FAIL", receiver.actions.get(0));
        // The one delivery ran on the main looper's thread, not the worker's.
        assertSame(Looper.getMainLooper().getThread(), receiver.threads.get(0));
        receiver.unregisterLocalReceiver();
    }

    @Test
    public void registeringTwiceDeliversOnceAndUnregisteringTwiceIsHarmless() {
        Recorder receiver = new Recorder();
        receiver.registerLocalReceiver();
        // A second registration of the same receiver must not add a second delivery.
        receiver.registerLocalReceiver();
        StitcherApp.broadcast(new Intent("TRANSPORT_READ_FAIL"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, receiver.actions.size());

        receiver.unregisterLocalReceiver();
        // A second unregister must not throw.
        receiver.unregisterLocalReceiver();
        StitcherApp.broadcast(new Intent("TRANSPORT_READ_FAIL"));
        shadowOf(Looper.getMainLooper()).idle();
        // After unregistering, the count stays at the one delivery from before.
        assertEquals(1, receiver.actions.size());
    }
}

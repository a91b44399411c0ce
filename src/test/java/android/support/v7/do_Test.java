/*
 * Checks on the main looper that arming the same message code twice keeps only the later delay,
 * and that cancelling a code drops its pending message.
 */
package android.support.v7;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class do_Test {
    @Test
    public void rearmingACodeReplacesThePendingOneAndCancelDropsIt() {
        final List<Integer> handled = new ArrayList<>();
        // Records the what code of each delivered message, in order.
        do_ handler = new do_(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handled.add(msg.what);
            }
        };

        handler.a(3, 100L);
        handler.a(3, 200L);
        handler.a(5, 50L);
        handler.a(new int[]{5});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // At 150 ms nothing has arrived: code 3 at 100 ms was replaced by the one at 200 ms, and
        // code 5 at 50 ms was cancelled.
        assertEquals(new ArrayList<Integer>(), handled);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // By 250 ms only the rearmed code 3 has fired, and only once.
        assertEquals(Arrays.asList(3), handled);
    }
}

/*
 * Checks that network changes announced by the system connectivity broadcast reach a local
 * receiver as NETWORK_DISCONNECTED and NETWORK_CONNECTED, in the order they happened.
 * Robolectric's ConnectivityManager shadow sets the active network. The main looper is drained
 * after each broadcast so that delivery finishes before the next change is made.
 */
package android.support.v7;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.pelvarel.app.StitcherApp;
import com.pelvarel.receivers.StitcherBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class crTest {
    /**
     * Records the action of each local broadcast it receives, in arrival order, so the test can
     * compare the whole sequence.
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

    @Test
    public void losingAndRegainingTheNetworkIsToldToTheApp() {
        Context context = StitcherApp.getAppContext();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(manager).setActiveNetworkInfo(wifi);
        // Wi-Fi is set connected before cr.a().B() and before the receiver registers, so the first
        // change the test makes goes from connected to no network.
        cr.a().B();

        Recorder receiver = new Recorder();
        IntentFilter filter = new IntentFilter("NETWORK_CONNECTED");
        // Both actions share one filter so that a single recorded list keeps their relative order.
        filter.addAction("NETWORK_DISCONNECTED");
        receiver.registerLocalReceiver(filter);

        shadowOf(manager).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Draining the looper here lets the disconnect be handled before the network comes back.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(manager).setActiveNetworkInfo(wifi);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("NETWORK_DISCONNECTED", "NETWORK_CONNECTED"), receiver.actions);
        // Unregistering stops the receiver from getting broadcasts after the test ends.
        receiver.unregisterLocalReceiver();
    }
}

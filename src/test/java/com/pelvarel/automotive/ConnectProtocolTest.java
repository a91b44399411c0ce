/*
 * Runs the connect protocol end to end under Robolectric. Before each test, PlaylistStore gets one
 * favorite station and one group holding one station, and a local receiver records the PLAY,
 * PAUSE, THIRTY_FORWARD and THIRTY_BACK broadcasts. Then Wi-Fi is enabled, BluetoothService is
 * started through VdipProtocolTest.bluetoothOn, and the ConnectHeadUnit's address and port are
 * typed into the developer screen before connect is clicked. The tests drive the head unit with
 * handshakes, menus, selections, user actions and raw payloads, and check its answers, the
 * recorded broadcasts and the screens the app shows. pump, waitFor and assertStationPlays come
 * from VdipProtocolTest.
 */
package com.pelvarel.automotive;

import static com.pelvarel.automotive.VdipProtocolTest.assertStationPlays;
import static com.pelvarel.automotive.VdipProtocolTest.pump;
import static com.pelvarel.automotive.VdipProtocolTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.cr;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.headunit.ConnectHeadUnit;
import com.pelvarel.api.classes.Category;
import com.pelvarel.api.classes.Playlist;
import com.pelvarel.api.classes.Station;
import com.pelvarel.app.R;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.PlaylistStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The connect protocol (JSON payloads over TCP) as the app runs it: BluetoothService runs, and
 * the developer screen connects it to the stand-in head unit at the address and port typed in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectProtocolTest {

    private Application app;
    private ServiceController<BluetoothService> service;
    private ActivityController<AutomotiveActivityDeveloperMode> developer;
    private ConnectHeadUnit headUnit;
    private final List<String> playbackActions = new ArrayList<>();
    private final BroadcastReceiver playbackRecorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playbackActions.add(intent.getAction());
        }
    };

    @Before
    public void connect() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The store is reset first so the test's favorites and groups are the only ones the menu
        // can list.
        VdipProtocolTest.resetStore();
        PlaylistStore store = PlaylistStore.getInstance();
        // The favorite named Morning and group 5 holding station 20; the menu ids g5 and s20
        // checked below are built from these ids.
        store.saveFavoriteStations(Arrays.asList(new Playlist(1, 10, "Morning")));
        Category talk = new Category(5, "Talk");
        talk.addStation(new Station(20, 0, "Daily Talk"));
        store.savePlaylistGroups(Arrays.asList(talk));

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAY", "PAUSE", "THIRTY_FORWARD", "THIRTY_BACK"}) {
            filter.addAction(action);
        }
        // Registered before the service starts, so every playback action the app sends is
        // recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(playbackRecorder, filter);

        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        service = VdipProtocolTest.bluetoothOn(app);
        headUnit = new ConnectHeadUnit(VdipProtocolTest::pump);

        developer = Robolectric.buildActivity(AutomotiveActivityDeveloperMode.class).setup();
        ((EditText) developer.get().findViewById(R.id.address_field)).setText(headUnit.getAddress().getHostAddress());
        ((EditText) developer.get().findViewById(R.id.port_field)).setText(String.valueOf(headUnit.getPort()));
        developer.get().findViewById(R.id.connect_button).performClick();
        // The condition returns TRUE or null, and null means keep waiting; both the head unit and
        // cr.a().Y() must report true.
        waitFor(() -> headUnit.isConnected() && cr.a().Y() ? Boolean.TRUE : null);
    }

    @After
    public void disconnect() {
        // The receiver is unregistered first, then the service is destroyed and the head unit's
        // connection closed.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(playbackRecorder);
        service.destroy();
        headUnit.close();
    }

    /**
     * opt gives the element at each index without throwing, so the labels and ids can be compared
     * with Java list methods.
     */
    private static List<Object> list(JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.opt(i));
        }
        return list;
    }

    /**
     * Broadcasts a playback status the way the player does, then pumps so the app has taken it in
     * before the head unit's next request.
     */
    private static void reportPlaybackStatus(PlaybackService.PlaybackStatus2 status) {
        StitcherApp.sendLocalBroadcast(new Intent("PLAYBACK_STATUS").putExtra("playbackStatus", status));
        pump();
    }

    @Test
    public void handshakeThenTheMenuListsStationsAndASelectedStationPlays() throws Exception {
        headUnit.handshake();
        // The handshake must leave the head unit a non-negative token.
        assertTrue(headUnit.getToken() >= 0);

        JSONObject root = headUnit.menu("b");
        // The root menu "b" must include the favorite and the group; contains and containsAll
        // ignore order and any other entries.
        assertTrue(list(root.getJSONArray("childElementLabels")).containsAll(Arrays.asList("Morning", "Talk")));
        assertTrue(list(root.getJSONArray("childElementIDs")).contains("g5"));

        JSONObject group = headUnit.menu("g5");
        assertEquals(Arrays.asList("Daily Talk"), list(group.getJSONArray("childElementLabels")));
        assertEquals(Arrays.asList("s20"), list(group.getJSONArray("childElementIDs")));

        // 0 is the ack code for success; compare 3 for a wrong token below.
        assertEquals(0, headUnit.select("s20"));
        assertStationPlays(app, 20, 0);
        assertEquals(new ArrayList<String>(), headUnit.problems());
    }

    @Test
    public void userActionsReachPlayback() throws Exception {
        headUnit.handshake();
        // The player is reported as playing before the pause is sent, and as paused before the
        // play.
        reportPlaybackStatus(PlaybackService.PlaybackStatus2.PLAYING);

        // Drops anything recorded during the handshake, so only this test's four actions are
        // compared.
        playbackActions.clear();
        assertEquals(0, headUnit.userAction(ConnectHeadUnit.PAUSE));
        reportPlaybackStatus(PlaybackService.PlaybackStatus2.PAUSED);
        assertEquals(0, headUnit.userAction(ConnectHeadUnit.PLAY));
        assertEquals(0, headUnit.userAction(ConnectHeadUnit.FORWARD_30));
        // The two skips share a throttle of 2 s (of clock time).
        Thread.sleep(2100);
        assertEquals(0, headUnit.userAction(ConnectHeadUnit.BACK_30));
        // Pumped so the last broadcast is delivered before the list is compared.
        pump();

        assertEquals(Arrays.asList("PAUSE", "PLAY", "THIRTY_FORWARD", "THIRTY_BACK"), playbackActions);
    }

    /** New user actions stop at the head unit's limit, and at the last station when the limit is higher. */
    @Test
    public void newUserActionsStopAtTheHeadUnitsLimitAndAtTheLastStation() throws Exception {
        headUnit.handshake();
        // With a limit of 1, exactly one action arrives even though the app reports a total above
        // one.
        List<JSONObject> limited = newUserActions(1);
        assertEquals(1, limited.size());
        assertTrue(limited.get(0).getInt("newUserTotal") > 1);

        // With a limit above the total, the number of actions equals the total the first action
        // reports.
        List<JSONObject> all = newUserActions(100);
        assertEquals(all.get(0).getInt("newUserTotal"), all.size());
        assertEquals(new ArrayList<String>(), headUnit.problems());
    }

    /** Asks for new user actions up to the limit; the stand-in acks each one, and the app sends the next on that ack. */
    private List<JSONObject> newUserActions(int maxCommands) throws Exception {
        int newUserAction = StitcherConnectProtocol.PayloadType.NEW_USER_ACTION.getId();
        // Only payloads received after this index belong to this request.
        int before = headUnit.received().size();
        headUnit.send(StitcherConnectProtocol.PayloadType.GET_NEW_USER_ACTIONS.getId(), "GetNewUserActions",
                new JSONObject().put("maxCommands", maxCommands));
        // The expected count is min(limit, total): a limit of 1 and a total of 3 gives 1, so the
        // loop waits for none; a limit of 100 gives 3, so it waits for two more.
        int expected = Math.min(maxCommands, headUnit.await(newUserAction).getJSONObject("NewUserAction").getInt("newUserTotal"));
        for (int i = 1; i < expected; i++) {
            headUnit.await(newUserAction);
        }
        // An action past the expected ones would come on the last ack, before the answer to this.
        headUnit.send(ConnectHeadUnit.GET_NOW_PLAYING_INFO, null, null);
        headUnit.await(ConnectHeadUnit.NOW_PLAYING_INFO);

        List<JSONObject> actions = new ArrayList<>();
        // The list's lock is held while its new tail is walked, since the head unit fills this
        // list as payloads come in.
        synchronized (headUnit.received()) {
            for (JSONObject payload : headUnit.received().subList(before, headUnit.received().size())) {
                if (payload.getInt("pid") == newUserAction) {
                    actions.add(payload.getJSONObject("NewUserAction"));
                }
            }
        }
        return actions;
    }

    @Test
    public void aWrongTokenGetsError3() {
        headUnit.handshake();

        // token+1 always differs from the token the handshake gave.
        headUnit.sendWithToken(ConnectHeadUnit.GET_PLAYBACK_STATUS, headUnit.getToken() + 1, null, null);
        // The request with the wrong token gets ack code 3.
        assertEquals(3, headUnit.awaitAck(ConnectHeadUnit.GET_PLAYBACK_STATUS));
    }

    @Test
    public void theLockoutScreenShowsWhileConnectedAndClearsOnDisconnect() throws Exception {
        Intent lockout;
        // Takes started activities off the queue until the lockout screen's; the loop has no body,
        // and the ones before it are dropped.
        while ((lockout = shadowOf(app).getNextStartedActivity()) != null
                && !AutomotiveActivityLockoutMode.class.getName().equals(lockout.getComponent().getClassName())) {
        }
        assertTrue("the lockout screen was not started", lockout != null);
        // The lockout screen is built from the intent the app started it with.
        ActivityController<AutomotiveActivityLockoutMode> screen = Robolectric.buildActivity(AutomotiveActivityLockoutMode.class, lockout).setup();
        assertFalse(screen.get().isFinishing());

        developer.get().findViewById(R.id.disconnect_button).performClick();
        // Clicking disconnect must make the lockout screen finish.
        waitFor(() -> screen.get().isFinishing() ? Boolean.TRUE : null);
        assertFalse(cr.a().Y());
    }

    @Test
    public void carModeShowsNowPlaying() {
        AutomotiveActivityCarMode carMode = Robolectric.buildActivity(AutomotiveActivityCarMode.class).setup().get();

        // The now-playing details are sent the same way as the broadcasts the app receives, and
        // pump delivers them before the views are checked.
        StitcherApp.sendLocalBroadcast(new Intent("NOW_PLAYING_INFO")
                .putExtra("playbackStatus", PlaybackService.PlaybackStatus2.PLAYING)
                .putExtra("episodeId", 7L)
                .putExtra("feedId", 3L)
                .putExtra("feedName", "Science Hour")
                .putExtra("title", "Seven Wonders")
                .putExtra("duration", 600)
                .putExtra("offset", 30));
        pump();

        // The now-playing area is shown, and its two text views show the feed name and the episode
        // title.
        assertEquals(View.VISIBLE, carMode.findViewById(R.id.car_now_playing).getVisibility());
        assertEquals("Science Hour", ((TextView) carMode.findViewById(R.id.feedNameView)).getText().toString());
        assertEquals("Seven Wonders", ((TextView) carMode.findViewById(R.id.titleView)).getText().toString());
    }
}

/*
 * Runs a whole SYNC session under Robolectric. setUp saves two favorite stations and registers a
 * local receiver that records player actions. It then turns Bluetooth on through
 * AutomotiveBroadcastReceiver, builds SYNCService from the start intent that receiver asked for,
 * and keeps the proxy the service created as headUnit. Each test drives headUnit with HMI status,
 * commands and button presses, advances the main looper with idle, and checks three things: the
 * RPC requests the proxy recorded, the service starts gathered by lastStarted, and the actions the
 * receiver heard. playerReports broadcasts status intents in the player's place, and startSession
 * brings the session up to a fully built command set.
 */
package com.pelvarel.automotive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvarel.api.classes.Playlist;
import com.pelvarel.app.LaunchContainer;
import com.pelvarel.app.R;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.receivers.AutomotiveBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.pelvarel.services.PlaybackService.PlaybackStatus2;
import com.pelvarel.utils.PlaylistStore;
import com.velrario.proxy.SdlProxyALM;
import com.velrario.proxy.rpc.AddCommand;
import com.velrario.proxy.rpc.Alert;
import com.velrario.proxy.rpc.SetAppIcon;
import com.velrario.proxy.rpc.SetGlobalProperties;
import com.velrario.proxy.rpc.SetMediaClockTimer;
import com.velrario.proxy.rpc.Show;
import com.velrario.proxy.rpc.SoftButton;
import com.velrario.proxy.rpc.Speak;
import com.velrario.proxy.rpc.SubscribeButton;
import com.velrario.proxy.rpc.enums.AudioStreamingState;
import com.velrario.proxy.rpc.enums.ButtonName;
import com.velrario.proxy.rpc.enums.ButtonPressMode;
import com.velrario.proxy.rpc.enums.HMILevel;
import com.velrario.proxy.rpc.enums.SystemContext;
import com.velrario.proxy.rpc.enums.TriggerSource;
import com.velrario.proxy.rpc.enums.UpdateMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SYNC session as the app runs it: Bluetooth on starts SYNCService, which creates
 * SyncProtocol, and the proxy stand-in plays the head unit. The test plays the player's side: it
 * hears the playback actions the app sends and reports status the way PlaybackService does.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncProtocolTest {

    /**
     * The receiver is registered for exactly these actions, so an action missing here never
     * reaches playerActions even if the app sends it.
     */
    private static final String[] PLAYER_ACTIONS = {"PLAY", "PAUSE", "SKIP", "PLAY_PAUSE_TOGGLE", "CLEAR_LOCKOUT_SCREEN"};

    private Application app;
    /**
     * stoppingTheServiceEndsTheSession destroys the service itself and nulls this field, so
     * tearDown does not destroy it a second time.
     */
    private ServiceController<SYNCService> syncService;
    /**
     * Read from SdlProxyALM.getLastCreated right after the service is created, so it is the proxy
     * that this service built.
     */
    private SdlProxyALM headUnit;
    /**
     * Filled in arrival order; startSession and some tests clear it so later assertions see only
     * actions sent after that point.
     */
    private final List<String> playerActions = new ArrayList<String>();
    /**
     * getNextStartedService removes each intent as it returns it, so every start drained is kept
     * here and lastStarted can search the same starts again in later calls.
     */
    private final List<Intent> startedServices = new ArrayList<Intent>();
    private final BroadcastReceiver player = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playerActions.add(intent.getAction());
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The user's favorite stations, as the favorites load stores them.
        PlaylistStore.getInstance().saveFavoriteStations(Arrays.asList(
                new Playlist(1, 601, "Morning News"), new Playlist(1, 602, "Jazz Café")));
        IntentFilter filter = new IntentFilter();
        for (String action : PLAYER_ACTIONS) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(player, filter);

        // Bluetooth comes on: the receiver starts SYNCService, which opens the session.
        new AutomotiveBroadcastReceiver().onReceive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The receiver only asks for the start; the test builds the service from that same intent
        // and runs create and startCommand itself.
        Intent start = lastStarted(SYNCService.class, null);
        assertNotNull("SYNCService not started", start);
        syncService = Robolectric.buildService(SYNCService.class, start).create().startCommand(0, 1);
        headUnit = SdlProxyALM.getLastCreated();
        // With auto-respond on, the proxy answers every request, which the batched station-command
        // upload waits for before sending more.
        headUnit.setAutoRespond(true);
        // The player answers the session's status request: nothing loaded yet.
        playerReports("PLAYBACK_STATUS", PlaybackStatus2.NO_FEED_LOADED, 0);
    }

    @After
    public void tearDown() {
        if (syncService != null) {
            syncService.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(player);
    }

    @Test
    public void fullHmiStartsTheSessionAndBuildsTheCommandsOnceBothLoadsAreIn() {
        headUnit.sendHMIStatus(HMILevel.HMI_FULL, AudioStreamingState.AUDIBLE, SystemContext.SYSCTXT_MAIN);
        // Moves the looper clock 100 ms so the work posted in reaction to the HMI status runs
        // before the checks.
        idle(100);

        // Speaks its name, uploads and sets its icon, draws the screen with its soft buttons.
        assertEquals("tunewell", headUnit.getRequests(Speak.class).get(0).getTtsChunks().get(0).getText());
        assertNotNull(headUnit.getFile("AppIcon.png"));
        assertEquals("AppIcon.png", headUnit.getRequests(SetAppIcon.class).get(0).getSdlFileName());
        Show show = lastShow();
        assertEquals(app.getString(R.string.car_nothing_playing), show.getMainField1());
        List<Integer> softButtons = new ArrayList<Integer>();
        for (SoftButton button : show.getSoftButtons()) {
            softButtons.add(button.getSoftButtonID());
        }
        // The ids are compared in the order the Show lists its soft buttons, so a reordering fails
        // the test as well.
        assertEquals(Arrays.asList(36, 37, 38, 39), softButtons);

        // Loads station groups and favorites, opens car mode and the lockout screen.
        assertNotNull(lastStarted(LoaderService.class, "LOAD_STATION_GROUPS"));
        assertNotNull(lastStarted(LoaderService.class, "LOAD_FAVORITE_STATIONS"));
        List<String> activities = new ArrayList<String>();
        // Drains every started activity as class:action, so an activity started without an action
        // is recorded with ":null".
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            activities.add(intent.getComponent().getClassName() + ":" + intent.getAction());
        }
        assertTrue(activities.toString(), activities.contains(LaunchContainer.class.getName() + ":LAUNCH_FORD_SYNC_MODE"));
        assertTrue(activities.toString(), activities.contains(AutomotiveActivityLockoutMode.class.getName() + ":null"));

        // The command set waits for both loads.
        StitcherApp.broadcast(new Intent("STATION_GROUPS_LOADED"));
        idle(100);
        // With only the station groups in, no AddCommand has gone out yet.
        assertTrue(headUnit.getRequests(AddCommand.class).isEmpty());
        StitcherApp.broadcast(new Intent("FAVORITE_STATIONS_LOADED"));
        // 3000 ms leaves time for the station commands, which go out in batches a second after
        // each batch is answered.
        idle(3000);

        assertEquals(1, headUnit.getRequests(SetGlobalProperties.class).size());
        assertEquals(15, headUnit.getRequests(SubscribeButton.class).size());
        List<Integer> commandIds = new ArrayList<Integer>();
        for (AddCommand command : headUnit.getRequests(AddCommand.class)) {
            commandIds.add(command.getCmdID());
        }
        // The player commands, then one per named station with its name made speakable.
        assertEquals(Arrays.asList(2, 3, 4, 20, 7, 5, 6, 69, 1000, 1001), commandIds);
        // Index 9 is the last id, 1001, the second favorite; its voice phrase drops the accent,
        // giving "Cafe" for "Café".
        assertEquals("Play Station Jazz Cafe", headUnit.getRequests(AddCommand.class).get(9).getVrCommands().get(0));
    }

    @Test
    public void voiceCommandPlaysTheStation() {
        startSession();

        // The id is found by its voice phrase among the registered AddCommands, so the test does
        // not hard-code station command ids.
        headUnit.sendCommand(commandFor("Play Station Morning News"), TriggerSource.TS_VR);
        idle(100);

        // What was playing stops, the station loads and starts, and the screen says so.
        assertTrue(playerActions.contains("PAUSE"));
        Intent load = lastStarted(LoaderService.class, "LOAD_STATION");
        // stationId 1 and listId 601 are the first two Playlist arguments of the "Morning News"
        // favorite saved in setUp.
        assertEquals(1L, load.getLongExtra("stationId", 0));
        assertEquals(601L, load.getLongExtra("listId", 0));
        assertTrue(load.getBooleanExtra("KEY_IS_AUTO_PLAY", false));
        assertEquals("Loading...", lastShow().getMainField1());
        assertEquals("Morning News", lastShow().getMainField2());

        // An id the app never registered is answered by voice.
        headUnit.sendCommand(1999, TriggerSource.TS_VR);
        idle(100);
        List<Speak> spoken = headUnit.getRequests(Speak.class);
        // Only the most recent Speak is checked, since earlier ones include the app name spoken at
        // session start.
        assertEquals("Sorry, the station could not be found.", spoken.get(spoken.size() - 1).getTtsChunks().get(0).getText());
    }

    @Test
    public void presetLongPressSavesTheStationAndShortPressPlaysIt() {
        startSession();

        // The favorites fill the presets from PRESET_1 on.
        headUnit.pressButton(ButtonName.PRESET_1, ButtonPressMode.SHORT);
        idle(100);
        // 601 is the first saved favorite, so PRESET_1 holds the first station.
        assertEquals(601L, lastStarted(LoaderService.class, "LOAD_STATION").getLongExtra("listId", 0));

        headUnit.pressButton(ButtonName.PRESET_5, ButtonPressMode.SHORT);
        idle(100);
        // Only two favorites were saved, so PRESET_5 starts empty and a short press raises an
        // alert instead of a load.
        assertEquals("Preset #5 not set", lastAlert().getAlertText2());

        // Reports list 602 as playing, and the long press that follows stores that station in
        // PRESET_5.
        nowPlaying(602);
        headUnit.pressButton(ButtonName.PRESET_5, ButtonPressMode.LONG);
        idle(100);
        assertEquals("Added Preset #5: ", lastAlert().getAlertText2());
        assertEquals("Jazz Café", lastAlert().getAlertText3());

        headUnit.pressButton(ButtonName.PRESET_5, ButtonPressMode.SHORT);
        idle(100);
        // The short press now loads list 602, the station the long press stored.
        assertEquals(602L, lastStarted(LoaderService.class, "LOAD_STATION").getLongExtra("listId", 0));
    }

    @Test
    public void backgroundHmiPausesPlaybackAndNoneClearsTheLockout() {
        startSession();
        nowPlaying(601);
        // Clearing here leaves only the actions caused by the status changes below.
        playerActions.clear();

        headUnit.sendHMIStatus(HMILevel.HMI_BACKGROUND, AudioStreamingState.NOT_AUDIBLE, SystemContext.SYSCTXT_MAIN);
        idle(100);
        // Exactly one PAUSE and nothing else must follow the background status.
        assertEquals(Arrays.asList("PAUSE"), playerActions);
        List<SetMediaClockTimer> clock = headUnit.getRequests(SetMediaClockTimer.class);
        // The most recent clock request must clear the media clock.
        assertEquals(UpdateMode.CLEAR, clock.get(clock.size() - 1).getUpdateMode());

        headUnit.sendHMIStatus(HMILevel.HMI_NONE, AudioStreamingState.NOT_AUDIBLE, SystemContext.SYSCTXT_MAIN);
        idle(100);
        assertTrue(playerActions.contains("CLEAR_LOCKOUT_SCREEN"));
    }

    @Test
    public void stoppingTheServiceEndsTheSession() {
        startSession();

        syncService.destroy();
        // Nulled so tearDown skips a second destroy.
        syncService = null;
        idle(100);

        assertTrue(headUnit.isDisposed());
        assertTrue(playerActions.contains("PAUSE"));
        assertTrue(playerActions.contains("CLEAR_LOCKOUT_SCREEN"));
    }

    /** Full HMI, then both loads report in and the command set goes out. */
    private void startSession() {
        headUnit.sendHMIStatus(HMILevel.HMI_FULL, AudioStreamingState.AUDIBLE, SystemContext.SYSCTXT_MAIN);
        idle(100);
        StitcherApp.broadcast(new Intent("STATION_GROUPS_LOADED"));
        StitcherApp.broadcast(new Intent("FAVORITE_STATIONS_LOADED"));
        // Station commands go out in batches of five, the next a second after one is answered.
        idle(3000);
        // Later assertions then see only actions sent after the session is up.
        playerActions.clear();
    }

    /** An episode of the station on this list plays, as PlaybackService reports it. */
    private void nowPlaying(long listId) {
        // NOW_PLAYING_INFO goes out before PLAYBACK_STATUS, both PLAYING with the same list id.
        playerReports("NOW_PLAYING_INFO", PlaybackStatus2.PLAYING, listId);
        playerReports("PLAYBACK_STATUS", PlaybackStatus2.PLAYING, listId);
    }

    private void playerReports(String action, PlaybackStatus2 status, long listId) {
        Intent intent = new Intent(action).putExtra("playbackStatus", status);
        // A listId of 0 sends the status alone, as setUp does for NO_FEED_LOADED. Any other id
        // adds fixed extras: episode 77, station 1, feed 7 and its name and title.
        if (listId != 0) {
            intent.putExtra("episodeId", 77L).putExtra("stationId", 1L).putExtra("listId", listId)
                    .putExtra("feedId", 7L).putExtra("feedName", "Daily Show").putExtra("title", "Episode 77");
        }
        StitcherApp.broadcast(intent);
        // A short idle lets the app handle the broadcast before the caller goes on.
        idle(10);
    }

    private int commandFor(String words) {
        for (AddCommand command : headUnit.getRequests(AddCommand.class)) {
            if (command.getVrCommands().contains(words)) {
                return command.getCmdID();
            }
        }
        // Fails the test when no AddCommand carries the phrase.
        throw new AssertionError("no command for " + words);
    }

    private Show lastShow() {
        Show last = null;
        for (Show show : headUnit.getRequests(Show.class)) {
            // Shows that only change the graphic carry no text.
            if (show.getMainField1() != null) {
                last = show;
            }
        }
        // Fails the test when every Show so far carried no text.
        assertNotNull("no Show drawn", last);
        return last;
    }

    private Alert lastAlert() {
        List<Alert> alerts = headUnit.getRequests(Alert.class);
        // With no Alert sent, get(-1) throws IndexOutOfBoundsException rather than returning null.
        return alerts.get(alerts.size() - 1);
    }

    /** The last service start (of this class and action, if given) the app asked for. */
    private Intent lastStarted(Class<?> service, String action) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            startedServices.add(intent);
        }
        Intent found = null;
        // The scan runs in start order and overwrites found, so the latest match wins. A null
        // action matches any action, and null comes back when nothing matches.
        for (Intent intent : startedServices) {
            if (service.getName().equals(intent.getComponent().getClassName())
                    && (action == null || action.equals(intent.getAction()))) {
                found = intent;
            }
        }
        return found;
    }

    private static void idle(long ms) {
        // Advances the main looper clock by ms and runs every task due by then, including delayed
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}

package com.pelvarel.automotive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvarel.receivers.AutomotiveBroadcastReceiver;
import com.pelvarel.services.LoaderService;
import com.velrario.proxy.RPCRequest;
import com.velrario.proxy.SdlProxyALM;
import com.velrario.proxy.rpc.AddCommand;
import com.velrario.proxy.rpc.Alert;
import com.velrario.proxy.rpc.DeleteFile;
import com.velrario.proxy.rpc.PutFile;
import com.velrario.proxy.rpc.SetAppIcon;
import com.velrario.proxy.rpc.SetMediaClockTimer;
import com.velrario.proxy.rpc.Show;
import com.velrario.proxy.rpc.SoftButton;
import com.velrario.proxy.rpc.Speak;
import com.velrario.proxy.rpc.SubscribeButton;
import com.velrario.proxy.rpc.TTSChunk;
import com.velrario.proxy.rpc.enums.AudioStreamingState;
import com.velrario.proxy.rpc.enums.ButtonName;
import com.velrario.proxy.rpc.enums.ButtonPressMode;
import com.velrario.proxy.rpc.enums.HMILevel;
import com.velrario.proxy.rpc.enums.SystemContext;
import com.velrario.proxy.rpc.enums.TriggerSource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The SYNC example of the start runner: a stand-in head unit (the proxy stand-in) drives the
 * running app and this prints what the head unit is sent and what the app asks of its player and
 * its loaders. Call run(out) once the app has started under Robolectric, with
 * AppConfig.BACKEND_URL at the stand-in backend. It starts the services the app asks for itself
 * (SYNCService, and LoaderService for the loads against the backend). First a user signs up and
 * picks two podcasts in the setup wizard's way, so the favorites load gives the head unit a station
 * to play; the episodes' audio comes from the backend (the runner tells Robolectric's MediaPlayer
 * their lengths).
 */
public final class SyncHeadUnitExample {

    /** What the app sends its player and what its loads report, printed as it arrives. */
    private static final String[] APP_ACTIONS = {"PLAY", "PAUSE", "STOP", "SKIP", "PLAY_PAUSE_TOGGLE", "THIRTY_BACK",
            "THIRTY_FORWARD", "PLAY_STATION", "PLAY_FRONT_PAGE_ITEMS", "START_PLAYBACK_FOR_PROTOCOL", "PLAYBACK_STATUS",
            "NOW_PLAYING_INFO", "CLEAR_LOCKOUT_SCREEN", "STATION_GROUPS_LOADED", "FAVORITE_STATIONS_LOADED", "FEED_LOADED",
            "STATION_LOADED", "USER_DATA_LOADED", "FAVORITES_CREATED_FROM_WIZARD", "PLAYBACK_LOADING", "PLAYBACK_STARTED",
            "PLAYBACK_STOPPED", "END_OF_PLAYLIST", "LOGIN_REQUIRED", "NO_NETWORK", "GENERIC_ERROR", "MAINTENANCE"};

    private final PrintStream out;
    private final Application app = RuntimeEnvironment.getApplication();
    private SdlProxyALM headUnit;
    private int printedRequests = 0;
    /** The app's actions since the last command. */
    private final List<String> seen = new ArrayList<String>();

    private SyncHeadUnitExample(PrintStream out) {
        this.out = out;
    }

    public static void run(PrintStream out) {
        new SyncHeadUnitExample(out).drive();
    }

    private void drive() {
        BroadcastReceiver appActions = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
                out.println("   app: " + intent.getAction() + extras(intent));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : APP_ACTIONS) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(appActions, filter);

        // Before the car: a user signs up and picks two podcasts in the setup wizard's way, as on the phone.
        out.println("SYNC: a user signs up and picks podcasts 101 and 104 as favorites");
        LoaderService.ProtocolLoader.registerUser("driver@example.com", "secret1");
        runLoads();
        ArrayList<Long> picked = new ArrayList<Long>();
        picked.add(101L);
        picked.add(104L);
        LoaderService.ProtocolLoader.loadPlaylist(new ArrayList<Long>(), new ArrayList<Long>(), picked);
        runLoads();

        out.println("SYNC: Bluetooth on");
        new AutomotiveBroadcastReceiver().onReceive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ServiceController<SYNCService> syncService = null;
        for (Intent intent : takeStartedServices()) {
            if (SYNCService.class.getName().equals(intent.getComponent().getClassName()) && syncService == null) {
                syncService = Robolectric.buildService(SYNCService.class, intent).create().startCommand(0, 1);
            }
        }
        if (syncService == null) {
            out.println("SYNC: the app did not start SYNCService");
            return;
        }
        headUnit = SdlProxyALM.getLastCreated();
        headUnit.setAutoRespond(true);

        out.println("SYNC: head unit HMI_FULL");
        headUnit.sendHMIStatus(HMILevel.HMI_FULL, AudioStreamingState.AUDIBLE, SystemContext.SYSCTXT_MAIN);
        settle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            out.println("   app started activity " + intent.getComponent().getShortClassName() + " " + intent.getAction());
        }
        runLoads();

        int stationCommand = 20;
        for (AddCommand command : headUnit.getRequests(AddCommand.class)) {
            if (command.getCmdID() >= 1000) {
                stationCommand = command.getCmdID();
                break;
            }
        }
        command(stationCommand, "play station", "PLAYBACK_STARTED");
        command(2, "skip", "PLAYBACK_STARTED");
        command(3, "pause", "PLAYBACK_STOPPED");
        pressOk("PLAYBACK_STARTED");
        pressOk("PLAYBACK_STOPPED");

        out.println("SYNC: Bluetooth off");
        new AutomotiveBroadcastReceiver().onReceive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        syncService.destroy();
        settle();
        out.println("   head unit link disposed: " + headUnit.isDisposed());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(appActions);
    }

    private void command(int cmdID, String what, String awaited) {
        out.println("SYNC: head unit voice command " + cmdID + " (" + what + ")");
        seen.clear();
        headUnit.sendCommand(cmdID, TriggerSource.TS_VR);
        await(awaited);
    }

    private void pressOk(String awaited) {
        out.println("SYNC: head unit button OK (short press)");
        seen.clear();
        headUnit.pressButton(ButtonName.OK, ButtonPressMode.SHORT);
        await(awaited);
    }

    /**
     * Runs the app (its loads, and the main looper in step with real time, as the episode's audio
     * is fetched on a thread of its own) until it tells the awaited action, ten seconds at most.
     */
    private void await(String action) {
        settle();
        runLoads();
        try {
            for (int i = 0; i < 500 && !seen.contains(action); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
                runLoads();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!seen.contains(action)) {
            out.println("   (no " + action + " from the app)");
        }
        settle();
    }

    /**
     * Runs the loads the app asked LoaderService for, one after the other against the backend, and
     * then the loads their results lead to (a few rounds at most).
     */
    private void runLoads() {
        for (int round = 0; round < 5; round++) {
            List<Intent> loads = new ArrayList<Intent>();
            for (Intent intent : takeStartedServices()) {
                if (LoaderService.class.getName().equals(intent.getComponent().getClassName())) {
                    loads.add(intent);
                }
            }
            if (loads.isEmpty()) {
                return;
            }
            for (Intent intent : loads) {
                out.println("   app asked LoaderService: " + intent.getAction() + extras(intent));
                ServiceController<LoaderService> loader = Robolectric.buildService(LoaderService.class, intent).create().startCommand(0, 1);
                try {
                    for (int i = 0; i < 750 && !shadowOf(loader.get()).isStoppedBySelf(); i++) {
                        shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(20);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                loader.destroy();
            }
            // Station commands go out in batches of five, the next a second after one is answered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            printRequests();
        }
    }

    /** Lets the app's queued requests (sent 5 ms later on the main thread) reach the head unit. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        printRequests();
    }

    private List<Intent> takeStartedServices() {
        List<Intent> started = new ArrayList<Intent>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        return started;
    }

    private void printRequests() {
        if (headUnit == null) {
            return;
        }
        List<RPCRequest> requests = headUnit.getRequests();
        while (printedRequests < requests.size()) {
            String line = describe(requests.get(printedRequests++));
            // The buttons the app subscribes to, one after the other, on one line.
            while ((requests.get(printedRequests - 1) instanceof SubscribeButton) && (printedRequests < requests.size())
                    && (requests.get(printedRequests) instanceof SubscribeButton)) {
                line += ", " + ((SubscribeButton) requests.get(printedRequests++)).getButtonName();
            }
            out.println("   head unit got " + line);
        }
    }

    private static String extras(Intent intent) {
        Bundle extras = intent.getExtras();
        if ((extras != null) && extras.containsKey("playbackStatus")) {
            // What the player reports: its state and the episode, not all the episode's details.
            return " " + extras.get("playbackStatus") + ((extras.getString("title") == null) ? ""
                    : " episode " + extras.getLong("episodeId") + " \"" + extras.getString("title") + "\" (" + extras.getString("feedName") + ")");
        }
        return (extras == null) ? "" : " " + extras;
    }

    private static String describe(RPCRequest request) {
        StringBuilder text = new StringBuilder(request.getClass().getSimpleName());
        if (request instanceof Show) {
            Show show = (Show) request;
            if (show.getMainField1() != null) {
                text.append(" [").append(show.getMainField1()).append(" | ").append(show.getMainField2()).append(" | ")
                        .append(show.getMainField3()).append(" | ").append(show.getMainField4()).append("]");
            }
            if (show.getGraphic() != null) {
                text.append(" graphic='").append(show.getGraphic().getValue()).append("'");
            }
            if (show.getSoftButtons() != null) {
                for (SoftButton button : show.getSoftButtons()) {
                    text.append(" (").append(button.getSoftButtonID()).append(" ").append(button.getText()).append(")");
                }
            }
        } else if (request instanceof Speak) {
            for (TTSChunk chunk : ((Speak) request).getTtsChunks()) {
                text.append(" \"").append(chunk.getText()).append("\"");
            }
        } else if (request instanceof Alert) {
            Alert alert = (Alert) request;
            text.append(" [").append(alert.getAlertText1()).append(" | ").append(alert.getAlertText2()).append(" | ")
                    .append(alert.getAlertText3()).append("]");
        } else if (request instanceof AddCommand) {
            AddCommand command = (AddCommand) request;
            text.append(" ").append(command.getCmdID()).append(" ").append(command.getVrCommands());
        } else if (request instanceof PutFile) {
            text.append(" ").append(((PutFile) request).getSdlFileName());
        } else if (request instanceof DeleteFile) {
            text.append(" ").append(((DeleteFile) request).getSdlFileName());
        } else if (request instanceof SetAppIcon) {
            text.append(" ").append(((SetAppIcon) request).getSdlFileName());
        } else if (request instanceof SubscribeButton) {
            text.append(" ").append(((SubscribeButton) request).getButtonName());
        } else if (request instanceof SetMediaClockTimer) {
            text.append(" ").append(((SetMediaClockTimer) request).getUpdateMode());
        }
        return text.toString();
    }
}

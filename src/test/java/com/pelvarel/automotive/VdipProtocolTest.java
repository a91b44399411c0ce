/*
 * Connects BluetoothService to a scripted VDIP head unit over Robolectric's shadowed Bluetooth
 * sockets. connect resets PlaylistStore, saves two favorites and grants BLUETOOTH_CONNECT. It then
 * turns Bluetooth on through bluetoothOn, waits for the service's server socket, connects a device
 * from HEAD_UNIT_ADDRESS and wires VdipHeadUnit to that socket's streams. Setup ends once
 * cr.a().X() returns true. The static helpers pump the looper, poll until a value is ready, and
 * drain started services to find a given start or station load. The tests check the order of
 * handshake packets, browsing and selecting from the root list, and the ack sent for a corrupted
 * checksum.
 */
package com.pelvarel.automotive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.cr;

import com.example.headunit.VdipHeadUnit;
import com.pelvarel.api.classes.Playlist;
import com.pelvarel.utils.PlaylistStore;
import com.zennolor.vdip.command.GeneralCmd;
import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.AckStatus;
import com.zennolor.vdip.packet.request.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * The VDIP packet protocol as the app runs it: Bluetooth comes on, the receiver starts
 * BluetoothService, and the stand-in head unit connects to its RFCOMM listener through
 * Robolectric's shadowed sockets from an address the service takes for PanasonicProtocol.
 */
@RunWith(RobolectricTestRunner.class)
public class VdipProtocolTest {

    /**
     * Passed to getRemoteDevice in connect, so the incoming connection reports this address to the
     * service.
     */
    private static final String HEAD_UNIT_ADDRESS = "E0:EE:1B:00:00:01";

    private Application app;
    private ServiceController<BluetoothService> service;
    private VdipHeadUnit headUnit;

    static void pump() {
        // idle runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app until the supplier gives a value (real threads take part, so time passes). */
    static <T> T waitFor(Supplier<T> supplier) throws InterruptedException {
        // Polls up to 2000 times with 5 ms sleeps, about ten seconds in all. It pumps the looper
        // before each check because the service's real threads hand work to it; a null result
        // means not ready yet.
        for (int i = 0; i < 2000; i++) {
            pump();
            T value = supplier.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("timed out");
    }

    static void resetStore() throws Exception {
        // Nulls PlaylistStore's static instance field by reflection, dropping any store an earlier
        // test left behind.
        ReflectionHelpers.setStaticField(PlaylistStore.class, "instance", null);
    }

    /** The started service of the class, as the app started it. */
    static Intent startedService(Application app, Class<?> type) {
        Intent intent;
        // Each call consumes an intent, so starts of other services passed over here are lost to
        // later lookups; intents without a component are skipped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** BluetoothService as the receiver starts it when Bluetooth comes on. */
    static ServiceController<BluetoothService> bluetoothOn(Application app) {
        // The adapter is marked enabled before the state-change broadcast goes out, and pump lets
        // the receiver handle it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        pump();
        // The receiver only asks for the start; the test builds the service from that intent and
        // runs create and startCommand itself.
        return Robolectric.buildService(BluetoothService.class, startedService(app, BluetoothService.class)).create().startCommand(0, 1);
    }

    /** Asserts that the station was asked to load and play (what selecting it does online). */
    static void assertStationPlays(Application app, long stationId, long listId) {
        Intent intent;
        // Consumes starts until a LOAD_STATION with both ids and auto-play set appears; the -1
        // defaults keep a missing extra from matching.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if ("LOAD_STATION".equals(intent.getAction()) && intent.getLongExtra("stationId", -1) == stationId
                    && intent.getLongExtra("listId", -1) == listId && intent.getBooleanExtra("KEY_IS_AUTO_PLAY", false)) {
                return;
            }
        }
        throw new AssertionError("station " + stationId + "/" + listId + " was not played");
    }

    @Before
    public void connect() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetStore();
        PlaylistStore.getInstance().saveFavoriteStations(Arrays.asList(new Playlist(1, 10, "Morning"), new Playlist(1, 11, "Evening")));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        service = bluetoothOn(app);
        // Polls the private btServerSocket field until the service has opened its listener.
        BluetoothServerSocket listener = waitFor(() -> (BluetoothServerSocket) ReflectionHelpers.getField(service.get(), "btServerSocket"));
        // deviceConnected hands the listener a connection from the head-unit address and returns
        // the socket it accepts, whose shadow exposes its stream ends.
        BluetoothSocket socket = shadowOf(listener).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HEAD_UNIT_ADDRESS));
        ShadowBluetoothSocket link = shadowOf(socket);
        // The head unit gets the socket's output sink, input feeder and input stream, plus pump so
        // it can run the main looper while it waits.
        headUnit = new VdipHeadUnit(link.getOutputStreamSink(), link.getInputStreamFeeder(), socket.getInputStream(), VdipProtocolTest::pump);
        headUnit.start();
        // Setup returns only once cr.a().X() returns true.
        waitFor(() -> cr.a().X() ? Boolean.TRUE : null);
    }

    @After
    public void disconnect() {
        service.destroy();
    }

    @Test
    public void handshakeCompletes() {
        assertEquals(AckStatus.SUCCESS, headUnit.handshake().getAckStatus());

        List<Character> sent = new ArrayList<>();
        for (Request packet : headUnit.handled()) {
            // ACK packets and other dialects are filtered out, leaving the generic commands in the
            // order handled.
            if (Dialect.VDIP_GENERIC.equals(packet.getDialect()) && packet.getCommand() != GeneralCmd.VDIP_RET_ACK.value()) {
                sent.add(packet.getCommand());
            }
        }
        assertEquals(Arrays.asList(GeneralCmd.VDIP_RET_APP_CAPABILITIES.value(), GeneralCmd.VDIP_RET_APP_AUTHID.value(),
                GeneralCmd.VDIP_GET_HU_CAPABILITIES.value(), GeneralCmd.VDIP_GET_HU_INFO.value(), GeneralCmd.VDIP_GET_HU_BRANDIMAGE.value()), sent);
        assertEquals(new ArrayList<String>(), headUnit.problems());
    }

    @Test
    public void browsingTheRootListAndSelectingAStationPlaysIt() {
        headUnit.handshake();

        // The root list has two entries; the extra index 0 in listLength(0) and listElements(0,
        // 10, 0) addresses the first entry's sublist, the two favorites in saved order.
        assertEquals(2, headUnit.listLength());
        assertEquals(Arrays.asList("My Stations", "My Live Radio"), headUnit.listElements(0, 10));
        assertEquals(2, headUnit.listLength(0));
        assertEquals(Arrays.asList("Morning", "Evening"), headUnit.listElements(0, 10, 0));

        // Selecting index 1 under entry 0 gives "Evening", the second favorite, so the load must
        // carry stationId 1 and listId 11.
        assertEquals("Evening", headUnit.select(1, 0));
        assertStationPlays(app, 1, 11);
        assertEquals(new ArrayList<String>(), headUnit.problems());
    }

    @Test
    public void aBadChecksumGetsTheCrcFailureAck() {
        // Cloning keeps the corruption off the array that getBytes returned.
        byte[] packet = headUnit.internetRadio(InternetRadioCmd.VDIP_GET_PLAYBACK_STATUS).getBytes().clone();
        // XOR with 0x55 changes the second-to-last byte, so the checksum no longer matches the
        // contents.
        packet[packet.length - 2] ^= 0x55;
        headUnit.send(packet);

        // The failure comes back as a generic-dialect ack carrying the original command value.
        assertEquals(AckStatus.CRC_FAILURE, headUnit.awaitAck(Dialect.VDIP_GENERIC, InternetRadioCmd.VDIP_GET_PLAYBACK_STATUS.value()).getAckStatus());
    }
}

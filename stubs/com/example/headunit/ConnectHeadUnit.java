package com.example.headunit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a head unit that speaks the connect protocol (JSON payloads, StitcherConnectProtocol
 * on the app's side) over TCP, for tests and the start runner. It listens on the loopback address
 * at a free port (getAddress/getPort); the app connects to it as a client, e.g. from its developer
 * screen.
 *
 * Messages are {"StitcherPayload":{"pid":P,"transactionID":T,"token":K,"<Data>":{...}}}, written
 * back to back. A reader thread splits what the app writes into objects, checks each (envelope
 * fields, the app's token once it gave one, acks naming a transactionID this unit sent, the
 * fields of the payloads it reads; failures go to problems()) and acks every message that is
 * not an ack, as a head unit does (that ack is what makes the app send its next chunk). The
 * calling thread runs the app through the pump while it waits for an answer.
 */
public class ConnectHeadUnit {

    public static final int GET_APP_CAPABILITIES = 1;
    public static final int APP_CAPABILITIES = 2;
    public static final int GET_HEAD_UNIT_CAPABILITIES = 3;
    public static final int HEAD_UNIT_CAPABILITIES = 4;
    public static final int USER_ACTION = 16;
    public static final int ACK_PACKET = 17;
    public static final int GET_MENU_ELEMENTS = 20;
    public static final int MENU_ELEMENTS = 21;
    public static final int GET_NOW_PLAYING_INFO = 25;
    public static final int GET_NOW_PLAYING_ART = 27;
    public static final int GET_PLAYBACK_STATUS = 29;
    public static final int NOW_PLAYING_INFO = 45;
    public static final int NOW_PLAYING_ART = 47;
    public static final int PLAYBACK_STATUS = 49;

    /** The user actions of the protocol's commandID. */
    public static final int PLAY = 5;
    public static final int PAUSE = 6;
    public static final int FORWARD_30 = 8;
    public static final int BACK_30 = 16;

    public static final String NAME = "Stand-in HU";
    public static final String BRAND = "standin";

    private final ServerSocket server;
    private final Runnable pump;
    private final LinkedBlockingQueue<JSONObject> incoming = new LinkedBlockingQueue<>();
    private final List<JSONObject> pending = new ArrayList<>();
    private final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<String> problems = Collections.synchronizedList(new ArrayList<String>());
    private final Set<Integer> sentTransactionIds = Collections.synchronizedSet(new HashSet<Integer>());
    private volatile Socket socket;
    private volatile int token = -1;
    private int nextTransactionId = 1;
    /** How many waits of a few ms make a timeout. */
    private int patience = 2000;

    public ConnectHeadUnit(Runnable pump) throws IOException {
        this.pump = pump;
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::serve, "ConnectHeadUnit");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public InetAddress getAddress() {
        return server.getInetAddress();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    /** The app's token (-1 until it sent its capabilities). */
    public int getToken() {
        return token;
    }

    public List<String> problems() {
        return problems;
    }

    /** Every payload (the StitcherPayload object) the app sent, in order. */
    public List<JSONObject> received() {
        return received;
    }

    public void close() {
        try {
            server.close();
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    private void serve() {
        try {
            socket = server.accept();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream object = new ByteArrayOutputStream();
            int depth = 0;
            boolean inString = false;
            boolean escaped = false;
            int b;
            while ((b = in.read()) >= 0) {
                if (depth == 0 && b != '{') {
                    continue;
                }
                object.write(b);
                if (inString) {
                    if (escaped) {
                        escaped = false;
                    } else if (b == '\\') {
                        escaped = true;
                    } else if (b == '"') {
                        inString = false;
                    }
                } else if (b == '"') {
                    inString = true;
                } else if (b == '{') {
                    depth++;
                } else if (b == '}' && --depth == 0) {
                    take(new String(object.toByteArray(), StandardCharsets.UTF_8));
                    object.reset();
                }
            }
        } catch (IOException e) {
            // the link closed
        }
    }

    /** Checks one message from the app and acks it unless it is an ack. */
    private void take(String text) {
        JSONObject payload;
        int pid;
        try {
            payload = new JSONObject(text).getJSONObject("StitcherPayload");
            pid = payload.getInt("pid");
            int messageToken = payload.getInt("token");
            payload.getInt("transactionID");
            if (pid == APP_CAPABILITIES) {
                JSONObject capabilities = payload.getJSONObject("AppCapabilities");
                for (String field : new String[] {"appName", "appVersion", "osName", "osVersion", "likeDislike", "thirtySecBack", "seekNext", "seekPrevious", "serviceConnected"}) {
                    capabilities.getString(field);
                }
                token = messageToken;
            } else if (token != -1 && messageToken != token) {
                problems.add("token " + messageToken + " instead of " + token + ": " + text);
            }
            if (pid == ACK_PACKET) {
                JSONObject ack = payload.getJSONObject("AckPacket");
                ack.getInt("ackPid");
                ack.getInt("errorCode");
                if (!sentTransactionIds.contains(payload.getInt("transactionID"))) {
                    problems.add("ack of a transactionID this unit never sent: " + text);
                }
            } else if (pid == MENU_ELEMENTS) {
                JSONObject menu = payload.getJSONObject("MenuElements");
                int count = menu.getInt("numElements");
                if (menu.getJSONArray("childElementIDs").length() != count || menu.getJSONArray("childElementLabels").length() != count
                        || menu.getJSONArray("childElementTypes").length() != count) {
                    problems.add("menu arrays do not hold numElements entries: " + text);
                }
            } else if (pid == NOW_PLAYING_INFO) {
                if (payload.getJSONObject("NowPlayingInfo").length() != 15) {
                    problems.add("now-playing info without its 15 fields: " + text);
                }
            } else if (pid == PLAYBACK_STATUS) {
                JSONObject status = payload.getJSONObject("PlaybackStatus");
                status.getInt("statusID");
                status.getString("statusName");
            }
        } catch (JSONException e) {
            problems.add(e.getMessage() + ": " + text);
            return;
        }
        received.add(payload);
        if (pid != ACK_PACKET) {
            try {
                JSONObject ack = new JSONObject().put("ackPid", pid).put("errorCode", 0);
                JSONObject envelope = new JSONObject().put("pid", ACK_PACKET).put("transactionID", payload.getInt("transactionID")).put("token", token).put("AckPacket", ack);
                write(new JSONObject().put("StitcherPayload", envelope));
            } catch (JSONException | IOException e) {
                problems.add("could not ack: " + e);
            }
        }
        incoming.add(payload);
    }

    private synchronized void write(JSONObject message) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(message.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Sends a message with this unit's next transactionID and the app's token. */
    public int send(int pid, String dataName, JSONObject data) {
        return sendWithToken(pid, token, dataName, data);
    }

    public int sendWithToken(int pid, int messageToken, String dataName, JSONObject data) {
        int tries = patience;
        while (socket == null) {
            if (--tries < 0) {
                throw new IllegalStateException("the app did not connect");
            }
            pump.run();
            sleep();
        }
        int transactionId = nextTransactionId++;
        try {
            JSONObject envelope = new JSONObject().put("pid", pid).put("transactionID", transactionId).put("token", messageToken);
            if (dataName != null) {
                envelope.put(dataName, data);
            }
            sentTransactionIds.add(transactionId);
            write(new JSONObject().put("StitcherPayload", envelope));
        } catch (JSONException | IOException e) {
            throw new IllegalStateException(e);
        }
        return transactionId;
    }

    /** Forgets the messages nobody waited for, so the next wait sees only new ones. */
    public void drain() {
        pump.run();
        incoming.drainTo(pending);
        pending.clear();
    }

    /** Runs the app until it sends a message with the pid; returns its StitcherPayload. */
    public JSONObject await(int pid) {
        int tries = patience;
        while (true) {
            for (Iterator<JSONObject> it = pending.iterator(); it.hasNext(); ) {
                JSONObject payload = it.next();
                if (payload.optInt("pid") == pid) {
                    it.remove();
                    return payload;
                }
            }
            if (--tries < 0) {
                throw new IllegalStateException("no message " + pid + " from the app");
            }
            pump.run();
            try {
                JSONObject payload = incoming.poll(5, TimeUnit.MILLISECONDS);
                if (payload != null) {
                    pending.add(payload);
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the app until it acks a message of the pid; returns the error code of the ack. */
    public int awaitAck(int ackPid) {
        int tries = patience;
        while (--tries >= 0) {
            JSONObject ack = await(ACK_PACKET).optJSONObject("AckPacket");
            if (ack.optInt("ackPid") == ackPid) {
                return ack.optInt("errorCode");
            }
        }
        throw new IllegalStateException("no ack of " + ackPid);
    }

    /**
     * The connection handshake: the app's capabilities (with its token), then this unit's
     * capabilities, which the app asks for once its capabilities are acked.
     */
    public void handshake() {
        sendWithToken(GET_APP_CAPABILITIES, -1, null, null);
        expectSuccess(GET_APP_CAPABILITIES);
        await(APP_CAPABILITIES);
        await(GET_HEAD_UNIT_CAPABILITIES);
        try {
            JSONObject capabilities = new JSONObject()
                    .put("huName", NAME)
                    .put("huVersion", "1.0")
                    .put("vehicleBrand", BRAND)
                    .put("huBrandImage", "no")
                    .put("appBrandImage", "no")
                    .put("voiceRecognition", "no")
                    .put("maxMenuElements", 35)
                    .put("imageFormats", new JSONArray().put("png"))
                    .put("mru", 8192)
                    .put("imageSize", new JSONArray().put(200).put(200));
            send(HEAD_UNIT_CAPABILITIES, "HeadUnitCapabilities", capabilities);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        expectSuccess(HEAD_UNIT_CAPABILITIES);
    }

    private void expectSuccess(int pid) {
        int errorCode = awaitAck(pid);
        if (errorCode != 0) {
            throw new IllegalStateException("the app answered " + pid + " with error " + errorCode);
        }
    }

    private int getMenuElements(String elementId, boolean playOnStationSelect) {
        try {
            JSONObject request = new JSONObject()
                    .put("numElements", 0)
                    .put("startIndex", 0)
                    .put("elementID", elementId)
                    .put("playOnStationSelect", playOnStationSelect ? "yes" : "no")
                    .put("playOnFeedSelect", "yes");
            drain();
            send(GET_MENU_ELEMENTS, "GetMenuElements", request);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return awaitAck(GET_MENU_ELEMENTS);
    }

    /** The MenuElements the app sends for the element (e.g. "b", the root). */
    public JSONObject menu(String elementId) {
        int errorCode = getMenuElements(elementId, false);
        if (errorCode != 0) {
            throw new IllegalStateException("the app answered the menu of " + elementId + " with error " + errorCode);
        }
        return await(MENU_ELEMENTS).optJSONObject("MenuElements");
    }

    /** Selects a station or feed so that it plays; returns the error code of the app's ack. */
    public int select(String elementId) {
        return getMenuElements(elementId, true);
    }

    /** Sends a user action; returns the error code of the app's ack. */
    public int userAction(int commandId) {
        try {
            drain();
            send(USER_ACTION, "UserAction", new JSONObject().put("commandID", commandId));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return awaitAck(USER_ACTION);
    }

    private JSONObject request(int pid, int replyPid, String dataName) {
        drain();
        send(pid, null, null);
        expectSuccess(pid);
        return await(replyPid).optJSONObject(dataName);
    }

    public JSONObject nowPlaying() {
        return request(GET_NOW_PLAYING_INFO, NOW_PLAYING_INFO, "NowPlayingInfo");
    }

    public JSONObject playbackStatus() {
        return request(GET_PLAYBACK_STATUS, PLAYBACK_STATUS, "PlaybackStatus");
    }

    /** The now-playing art: its base64 chunks joined and decoded. */
    public byte[] albumArt() {
        StringBuilder data = new StringBuilder();
        JSONObject chunk = request(GET_NOW_PLAYING_ART, NOW_PLAYING_ART, "NowPlayingArt");
        while (true) {
            data.append(chunk.optString("imageData"));
            if (chunk.optInt("artIndex") + 1 >= chunk.optInt("artTotal")) {
                return Base64.getDecoder().decode(data.toString());
            }
            chunk = await(NOW_PLAYING_ART).optJSONObject("NowPlayingArt");
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}

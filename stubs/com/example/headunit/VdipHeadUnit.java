package com.example.headunit;

import com.zennolor.vdip.command.GeneralCmd;
import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.Packet;
import com.zennolor.vdip.packet.request.Ack;
import com.zennolor.vdip.packet.request.AckStatus;
import com.zennolor.vdip.packet.request.Request;
import com.zennolor.vdip.packet.response.ImageFormat;
import com.zennolor.vdip.packet.response.general.RetHUBrandImage;
import com.zennolor.vdip.packet.response.general.RetHUCapabilities;
import com.zennolor.vdip.packet.response.general.RetHUInfo;
import com.zennolor.vdip.packet.response.ir.GetListLength;
import com.zennolor.vdip.packet.response.ir.RetListLength;
import com.zennolor.vdip.packet.response.ir.RetSelectListElement;
import com.zennolor.vdip.packet.response.ir.RetTrackAlbumArt;
import com.zennolor.vdip.packet.response.ir.SelectListElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a VDIP head unit (the binary packet protocol PanasonicProtocol speaks), for tests
 * and the start runner. It talks over a pair of streams, e.g. the two ends of a shadowed
 * Bluetooth socket, and builds its packets with the project's own com.zennolor.vdip classes.
 *
 * The app reads exactly one packet per read, so every packet is written only after the app has
 * read the one before (appReadSide, the app's end of the link, tells when). A reader thread
 * collects what the app writes; the calling thread handles it while it waits: app requests
 * (GET_HU_*) get their answers, and every other app packet that is not an ack gets a SUCCESS
 * ack, as a head unit gives. The pump runs the app between checks (its main loop). Packets with
 * a bad checksum or end marker are listed in problems().
 */
public class VdipHeadUnit {

    public static final String NAME = "Stand-in HU";
    public static final String BRAND = "standin";

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final InputStream appReadSide;
    private final Runnable pump;
    private final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
    private final List<Request> handled = Collections.synchronizedList(new ArrayList<Request>());
    private final List<String> problems = Collections.synchronizedList(new ArrayList<String>());
    private char nextTransactionId = 0x4000;
    /** How many waits of a few ms make a timeout. */
    private int patience = 2000;
    private Thread reader;

    public VdipHeadUnit(InputStream fromApp, OutputStream toApp, InputStream appReadSide, Runnable pump) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        this.appReadSide = appReadSide;
        this.pump = pump;
    }

    public void start() {
        reader = new Thread(this::readPackets, "VdipHeadUnit reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Splits what the app writes into packets: FE, length, length - 5 more bytes... EF. */
    private void readPackets() {
        try {
            while (true) {
                int start = fromApp.read();
                if (start < 0) {
                    return;
                }
                if ((byte) start != Packet.PACKET_START_MARKER) {
                    problems.add("byte outside a packet: " + start);
                    continue;
                }
                int high = fromApp.read();
                int low = fromApp.read();
                if (high < 0 || low < 0) {
                    return;
                }
                int length = (high << 8) | low;
                byte[] packet = new byte[length + 5];
                packet[0] = (byte) start;
                packet[1] = (byte) high;
                packet[2] = (byte) low;
                int read = 3;
                while (read < packet.length) {
                    int n = fromApp.read(packet, read, packet.length - read);
                    if (n < 0) {
                        return;
                    }
                    read += n;
                }
                incoming.add(packet);
            }
        } catch (IOException e) {
            // the link closed
        }
    }

    public List<String> problems() {
        return problems;
    }

    /** Every app packet taken so far, in order. */
    public List<Request> handled() {
        return handled;
    }

    public char nextTransactionId() {
        return nextTransactionId++;
    }

    /** Writes one packet and waits until the app has read it. */
    public void send(byte[] packet) {
        try {
            toApp.write(packet);
            toApp.flush();
        } catch (IOException e) {
            throw new IllegalStateException("the app closed the link", e);
        }
        int tries = patience;
        try {
            while (appReadSide.available() > 0) {
                if (--tries < 0) {
                    throw new IllegalStateException("the app does not read");
                }
                pump.run();
                Thread.sleep(2);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request of the general dialect with no payload, its checksum set. */
    public Request general(GeneralCmd command) {
        Request request = Request.createGeneralCommand(command, nextTransactionId());
        request.setPayloadChecksum(request.calculateChecksum(request.getDialect().value(), request.getCommand(), request.getTransactionId(), request.getPayload().array()));
        return request;
    }

    /** A request of the internet-radio dialect with no payload, its checksum set. */
    public Request internetRadio(InternetRadioCmd command) {
        Request request = Request.createInternetRadioCommand(command, nextTransactionId());
        request.setPayloadChecksum(request.calculateChecksum(request.getDialect().value(), request.getCommand(), request.getTransactionId(), request.getPayload().array()));
        return request;
    }

    private static Ack ack(Dialect dialect, char transactionId, char command) {
        Ack ack = Dialect.VDIP_GENERIC.equals(dialect)
                ? Ack.createGeneralAck(transactionId, AckStatus.SUCCESS, command, (char) 0)
                : Ack.createInternetRadioAck(transactionId, AckStatus.SUCCESS, command, (char) 0);
        ack.setPayloadChecksum(ack.calculateChecksum(ack.getDialect().value(), ack.getReturnAck(), ack.getTransactionId(), ack.getPayload().array()));
        return ack;
    }

    private static boolean isAck(Request packet) {
        char ackCommand = Dialect.VDIP_GENERIC.equals(packet.getDialect()) ? GeneralCmd.VDIP_RET_ACK.value() : InternetRadioCmd.VDIP_IR_RET_ACK.value();
        return packet.getCommand() == ackCommand;
    }

    /** Checks one app packet and answers it the way a head unit does. */
    private Request take(byte[] bytes) {
        Request packet = Request.parse(bytes);
        handled.add(packet);
        if (packet.getEndMarker() != Packet.PACKET_END_MARKER) {
            problems.add("no end marker: " + describe(packet));
        }
        if (packet.getPayloadChecksum() != packet.calculateChecksum(packet.getDialect().value(), packet.getCommand(), packet.getTransactionId(), packet.getPayload().array())) {
            problems.add("bad checksum: " + describe(packet));
        }
        if (isAck(packet)) {
            return packet;
        }
        char command = packet.getCommand();
        char txid = packet.getTransactionId();
        if (Dialect.VDIP_GENERIC.equals(packet.getDialect()) && command == GeneralCmd.VDIP_GET_HU_CAPABILITIES.value()) {
            send(new RetHUCapabilities(txid, (byte) 2, new byte[] {Dialect.VDIP_GENERIC.value(), Dialect.VDIP_INTERNET_RADIO.value()}, (char) 0x3C00, ImageFormat.PNG).getBytes());
        } else if (Dialect.VDIP_GENERIC.equals(packet.getDialect()) && command == GeneralCmd.VDIP_GET_HU_INFO.value()) {
            send(new RetHUInfo(txid, "1.0", NAME, BRAND, (byte) 1, (byte) 0).getBytes());
        } else if (Dialect.VDIP_GENERIC.equals(packet.getDialect()) && command == GeneralCmd.VDIP_GET_HU_BRANDIMAGE.value()) {
            send(new RetHUBrandImage(txid, (char) 0, (char) 1, new byte[256]).getBytes());
        } else {
            send(ack(packet.getDialect(), txid, command).getBytes());
        }
        return packet;
    }

    /**
     * Runs the app and answers its packets until one of the dialect has the command (for an ack:
     * the acked command, ackStatus decides nothing); returns it.
     */
    public Request await(Dialect dialect, char command) {
        int tries = patience;
        while (--tries >= 0) {
            pump.run();
            byte[] bytes;
            try {
                bytes = incoming.poll(5, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (bytes == null) {
                continue;
            }
            Request packet = take(bytes);
            if (dialect.equals(packet.getDialect()) && packet.getCommand() == command) {
                return packet;
            }
        }
        throw new IllegalStateException("no packet 0x" + Integer.toHexString(command) + " (" + dialect + ") from the app");
    }

    /** Runs the app until it acks the command in the dialect; returns the ack. */
    public Ack awaitAck(Dialect dialect, char ackedCommand) {
        char ackCommand = Dialect.VDIP_GENERIC.equals(dialect) ? GeneralCmd.VDIP_RET_ACK.value() : InternetRadioCmd.VDIP_IR_RET_ACK.value();
        int tries = patience;
        while (--tries >= 0) {
            Request packet = await(dialect, ackCommand);
            Ack ack = Ack.parse(packet.getBytes());
            if (ack.getAckCommandId() == ackedCommand) {
                return ack;
            }
        }
        throw new IllegalStateException("no ack of 0x" + Integer.toHexString(ackedCommand));
    }

    /**
     * The connection handshake: app capabilities, auth id (whose ack makes the app ask for the
     * head unit's capabilities, info and brand image, answered in take). Returns the app's ack of
     * the brand image, the last step.
     */
    public Ack handshake() {
        send(general(GeneralCmd.VDIP_GET_APP_CAPABILITIES).getBytes());
        await(Dialect.VDIP_GENERIC, GeneralCmd.VDIP_RET_APP_CAPABILITIES.value());
        send(general(GeneralCmd.VDIP_GET_APP_AUTHID).getBytes());
        await(Dialect.VDIP_GENERIC, GeneralCmd.VDIP_RET_APP_AUTHID.value());
        return awaitAck(Dialect.VDIP_GENERIC, GeneralCmd.VDIP_RET_HU_BRANDIMAGE.value());
    }

    /** The length of the list at the path (no path: the root menu). */
    public int listLength(int... path) {
        send(new GetListLength(nextTransactionId(), (byte) path.length, path).getBytes());
        Request reply = await(Dialect.VDIP_INTERNET_RADIO, InternetRadioCmd.VDIP_RET_LIST_LENGTH.value());
        return new RetListLength(reply).getListLevelLength();
    }

    /**
     * The labels of count elements from start of the list at the path. The request is put
     * together here: level, path ints, start, count.
     */
    public List<String> listElements(int start, int count, int... path) {
        ByteBuffer payload = ByteBuffer.allocate(1 + path.length * 4 + 8).order(ByteOrder.BIG_ENDIAN);
        payload.put((byte) path.length);
        for (int index : path) {
            payload.putInt(index);
        }
        payload.putInt(start);
        payload.putInt(count);
        send(irRequest(InternetRadioCmd.VDIP_GET_LIST_ELEMENTS, payload.array()));
        Request reply = await(Dialect.VDIP_INTERNET_RADIO, InternetRadioCmd.VDIP_RET_LIST_ELEMENTS.value());
        return labels(reply);
    }

    /** Reads RET_LIST_ELEMENTS: index count, indexes, start, count, then per element position, type, name length, name. */
    private static List<String> labels(Request reply) {
        ByteBuffer payload = reply.getPayload();
        int indexes = payload.get();
        payload.position(1 + indexes * 4 + 4);
        int count = payload.getInt();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            payload.getInt();
            payload.get();
            byte[] name = new byte[payload.getChar()];
            payload.get(name);
            int end = 0;
            while (end < name.length && name[end] != 0) {
                end++;
            }
            labels.add(new String(name, 0, end, StandardCharsets.UTF_8));
        }
        return labels;
    }

    /** A request of the internet-radio dialect around the payload, its checksum set. */
    public byte[] irRequest(InternetRadioCmd command, byte[] payload) {
        char txid = nextTransactionId();
        ByteBuffer packet = ByteBuffer.allocate(payload.length + 10).order(ByteOrder.BIG_ENDIAN);
        packet.put(Packet.PACKET_START_MARKER);
        packet.putChar((char) (payload.length + 5));
        packet.put(Dialect.VDIP_INTERNET_RADIO.value());
        packet.putChar(command.value());
        packet.putChar(txid);
        packet.put(payload);
        packet.put(Request.createInternetRadioCommand(command, txid).calculateChecksum(Dialect.VDIP_INTERNET_RADIO.value(), command.value(), txid, payload));
        packet.put(Packet.PACKET_END_MARKER);
        return packet.array();
    }

    /** Selects the element at index of the list at the path; returns the label the app sends back. */
    public String select(int index, int... path) {
        send(new SelectListElement(nextTransactionId(), (byte) path.length, path, index).getBytes());
        Request reply = await(Dialect.VDIP_INTERNET_RADIO, InternetRadioCmd.VDIP_RET_SELECT_LIST_ELEMENT.value());
        return new RetSelectListElement(reply).getListElement().getName();
    }

    /** Sends a player command and returns the app's ack of it. */
    public Ack command(InternetRadioCmd command) {
        send(internetRadio(command).getBytes());
        return awaitAck(Dialect.VDIP_INTERNET_RADIO, command.value());
    }

    public Ack play() {
        return command(InternetRadioCmd.VDIP_PLAY_TRACK);
    }

    public Ack pause() {
        return command(InternetRadioCmd.VDIP_PAUSE_TRACK);
    }

    public Ack next() {
        return command(InternetRadioCmd.VDIP_SEEK_TRACK_NEXT);
    }

    /** The now-playing texts: title, artist, album and genre. */
    public Map<String, String> nowPlaying() {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("title", text(InternetRadioCmd.VDIP_GET_TRACK_TITLE, InternetRadioCmd.VDIP_RET_TRACK_TITLE));
        info.put("artist", text(InternetRadioCmd.VDIP_GET_TRACK_ARTIST, InternetRadioCmd.VDIP_RET_TRACK_ARTIST));
        info.put("album", text(InternetRadioCmd.VDIP_GET_TRACK_ALBUM, InternetRadioCmd.VDIP_RET_TRACK_ALBUM));
        info.put("genre", text(InternetRadioCmd.VDIP_GET_TRACK_GENRE, InternetRadioCmd.VDIP_RET_TRACK_GENRE));
        return info;
    }

    /** The zero-terminated text that is the whole payload of the reply. */
    private String text(InternetRadioCmd request, InternetRadioCmd reply) {
        send(internetRadio(request).getBytes());
        ByteBuffer payload = await(Dialect.VDIP_INTERNET_RADIO, reply.value()).getPayload();
        return payload.capacity() == 0 ? "" : Packet.decode(payload, 0);
    }

    /**
     * Asks for the album art and gathers its chunks (each is acked in take, which makes the app
     * send the next); returns the image bytes.
     */
    public byte[] albumArt() {
        send(internetRadio(InternetRadioCmd.VDIP_GET_TRACK_ALBUM_ART).getBytes());
        ByteArrayOutputStream art = new ByteArrayOutputStream();
        while (true) {
            RetTrackAlbumArt chunk = new RetTrackAlbumArt(await(Dialect.VDIP_INTERNET_RADIO, InternetRadioCmd.VDIP_RET_TRACK_ALBUM_ART.value()));
            byte[] data = chunk.getArtData();
            art.write(data, 0, data.length);
            if (chunk.getArtPacketId() + 1 >= chunk.getTotalArtPackets()) {
                return art.toByteArray();
            }
        }
    }

    private static String describe(Request packet) {
        return packet.getDialect() + " 0x" + Integer.toHexString(packet.getCommand()) + " #" + (int) packet.getTransactionId();
    }
}

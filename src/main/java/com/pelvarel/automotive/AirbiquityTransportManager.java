package com.pelvarel.automotive;

import android.content.Context;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.utils.StitcherLogger;

/**
 * The transport of a head unit reached through the Airbiquity HAP service named by the HAP_BIND
 * broadcast. The HAP client library that carries the messages is not part of this build, so no
 * head unit connects through it: run() ends at once (BluetoothService joins it while holding its
 * lock), no AIRBIQUITY_CONNECT is ever broadcast, and writes are only logged. BluetoothService
 * builds a new one for each listening pass with the connection id it last saw.
 */
public class AirbiquityTransportManager extends Thread implements DataTransport {

    private static final String TAG = AirbiquityTransportManager.class.getSimpleName();

    private final Context context;
    private final int connectionId;
    private final String serviceName;
    private volatile boolean cancelled = false;

    public AirbiquityTransportManager(Context context, int connectionId, String serviceName) {
        super(AirbiquityTransportManager.class.getSimpleName());
        this.context = context;
        this.connectionId = connectionId;
        this.serviceName = serviceName;
    }

    @Override
    public void run() {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "run(): no HAP client for service " + serviceName + " (connection " + connectionId + ")");
        }
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void write(byte[] data) {
        write(data, 0);
    }

    /**
     * @param sequenceNumber the head unit's sequence number of the message this one answers
     */
    @Override
    public void write(byte[] data, int sequenceNumber) {
        if (AppConfig.DEBUG) {
            StitcherLogger.d(TAG, "write(): " + (cancelled ? "cancelled" : "not connected") + ", dropping " + data.length + " bytes (sequence " + sequenceNumber + ")");
        }
    }
}

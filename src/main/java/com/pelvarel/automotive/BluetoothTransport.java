/*
 * Wraps a connected Bluetooth socket as a DataTransport that runs on its own thread. The run loop
 * blocks on the socket input, copies each chunk that arrives into a fresh array and passes it to
 * StitcherApp.c in a TRANSPORT_GOT_PACKET intent; end of stream or any exception ends the loop
 * with a TRANSPORT_READ_FAIL intent. Writes send and flush the whole array from the caller's
 * thread. cancel closes the socket and nulls the field, after which writes are logged and dropped.
 */
package com.pelvarel.automotive;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.StitcherLogger;

import java.io.IOException;

public class BluetoothTransport extends Thread implements DataTransport {

    private static final String TAG = BluetoothTransport.class.getSimpleName();
    
    private BluetoothSocket socket = null;
    
    public BluetoothTransport(Context context, BluetoothSocket ioSocket) {
        super(BluetoothTransport.class.getSimpleName());
        
        if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "BluetoothTransportManager(): CREATE"); }
        
        socket = ioSocket;
     }
    
    public void cancel() {
        
        if (socket != null) {
        
            try {
                if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "cancel(): closing ioSocket"); }        
                socket.close();
                
            } catch (Exception e) {
                if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "cancel(): ioSocket failed to close", e); }
            }
            
            // Set to null even if close threw, so a second cancel does nothing and later writes
            // see no socket.
            socket = null;
        }
    }
    
    /**
     * Write data to the connected OutStream
     * @param data The data to be sent
     */
    @Override
    public void write(byte[] data) {
        write(data, 0);
    }
    
    /**
     * Write data to the connected OutStream
     * @param data The data to be sent
     * @param offset Not used; the whole array is sent
     */
    @Override
    public void write(byte[] data, int offset) {
        // Reads the field once into a local so a concurrent cancel cannot null it between the
        // check and the two stream calls.
        final BluetoothSocket ioSocket = socket;
        if (ioSocket != null) {           
            try {
                ioSocket.getOutputStream().write(data);
                ioSocket.getOutputStream().flush();        
                
            } catch (IOException e) {
                if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "Error sending", e); }                
                // A failed write is reported as a transport failure
                StitcherApp.c((new Intent("TRANSPORT_READ_FAIL")));
            }
            
        } else {
            if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "ioSocket is null; cannot write data"); }
        }
    }
    
 
    @Override
    public void run() {
        // Reads deliver at most 1024 bytes each, so a longer message from the peer can arrive
        // split across several packet intents.
        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        
        try {
            
            while (true) {
                bytesRead = socket.getInputStream().read(buffer);
                
                // End of stream is turned into an exception so it takes the same failure path as a
                // read error.
                if (bytesRead < 0) { throw new IOException("End of input stream reached."); }
                
                if (bytesRead > 0) {
                    // Copies only the bytes read, because buffer is reused by the next read and
                    // would overwrite data already handed off.
                    final byte[] data = new byte[bytesRead];
                    System.arraycopy(buffer, 0, data, 0, data.length);                 
                    StitcherApp.c((new Intent("TRANSPORT_GOT_PACKET")).putExtra("data", data));
                }
            }
            
        } catch (Exception e) {
            if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "BLUETOOTH READ DATA FAIL", e); }
            StitcherApp.c((new Intent("TRANSPORT_READ_FAIL")));
        }
    }
}

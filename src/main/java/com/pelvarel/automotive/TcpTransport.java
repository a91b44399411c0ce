/*
 * Wraps a connected TCP socket as a DataTransport running on its own thread. The streams are
 * obtained only when run starts, so writes made before that find a null output stream and are
 * logged and dropped. The run loop reads up to bufferSize bytes at a time, copies each chunk and
 * passes it to StitcherApp.c in a TRANSPORT_GOT_PACKET intent; failing to get the streams, end of
 * stream or any read exception sends a TRANSPORT_READ_FAIL intent and ends the thread. cancel
 * tears down both streams and the socket, each in its own try block.
 */
package com.pelvarel.automotive;

import android.content.Context;
import android.content.Intent;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.StitcherLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TcpTransport extends Thread implements DataTransport {

    private static final String TAG = TcpTransport.class.getSimpleName();
    
    private Context         context = null;
    
    private Socket          socket = null;
    private InputStream     inStream = null;
    private OutputStream    outStream = null;
    
    /**
     * Size of the reusable read buffer, and so the most bytes any single packet intent can carry.
     */
    private int             bufferSize = 0;
    
    
    
    public TcpTransport(Socket ioSocket, int bufferSize, Context context) {
        super(TcpTransport.class.getSimpleName());

        socket = ioSocket;
         
        this.bufferSize = bufferSize;
        this.context = context;
        
        if (AppConfig.DEBUG_TCP) { StitcherLogger.d(TAG, "Starting TcpTransportManager..."); }
    }

    /**
     * Each close runs in its own try with a finally that nulls the field, so one failure does not
     * skip the remaining steps and calling cancel again is a no-op.
     */
    public void cancel() {
            
        if (inStream != null) {
        
            try {
                if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "cancel(): closing inStream"); }        
                inStream.close();
                
            } catch (Exception e) {
                if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "cancel(): inStream failed to close", e); }
                
            } finally {
                inStream = null;
            }
        }
        
        if (outStream != null) {
            
            try {
                if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "cancel(): closing outStream"); }        
                outStream.close();
                
            } catch (Exception e) {
                if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "cancel(): outStream failed to close", e); }
                
            } finally {
                outStream = null;
            }
        }
        
        if (socket != null) {

            try {
                if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "cancel(): closing ioSocket"); }
                // Shutting down both directions before close ends the connection on this side in
                // both directions; any exception here is logged and the field is still cleared.
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
                
            } catch (Exception e) {
                if (AppConfig.DEBUG) { StitcherLogger.d(TAG, "cancel(): ioSocket failed to close", e); }
                
            } finally {
                socket = null;
            }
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
        // A local copy keeps the null check and the write on the same stream even if cancel clears
        // the field meanwhile.
        final OutputStream out = outStream;
        if (out != null) {           
            try {
                // Unlike the Bluetooth transport, no flush follows the write.
                out.write(data);

if (AppConfig.DEBUG_TCP) { StitcherLogger.d(TAG, "Bytes sent: " + data.length); }
                
            } catch (IOException e) {
                if (AppConfig.DEBUG_TCP) { StitcherLogger.d(TAG, "Error sending", e); }                
                
                // A failed write is reported as a transport failure
                StitcherApp.c((new Intent("TRANSPORT_READ_FAIL")));
            }
            
        } else {
            if (AppConfig.DEBUG_TCP) { StitcherLogger.d(TAG, "outStream is null; cannot write data"); }
        }
    }
    
    @Override
    public void run() {
        
        try {
            // Stream setup happens on the transport thread; if it throws, a failure intent is sent
            // and run returns without entering the read loop.
            inStream = socket.getInputStream();
            outStream = socket.getOutputStream ();
            
        } catch (Exception e) {
            if (AppConfig.DEBUG_TCP) { StitcherLogger.d(TAG, "EXCEPTION: Could not ioSocket.getInputStream() or ioSocket.getOutputStream()", e); }
            StitcherApp.c((new Intent("TRANSPORT_READ_FAIL")));
            return;
        }
        
        int bytesRead = 0;
        
        try {
            // Allocated once and reused across reads, which is why each chunk is copied out before
            // it is handed off.
            byte[] buffer = new byte[bufferSize];
            
            while (true) {
                bytesRead = inStream.read(buffer);
                
                // A negative count means the peer closed the stream; throwing routes it to the
                // same failure intent as an I/O error.
                if (bytesRead < 0) { throw new IOException("End of input stream reached."); }
                
                if (bytesRead > 0) {
                    final byte[] data = new byte[bytesRead];
                    System.arraycopy(buffer, 0, data, 0, data.length);
                    StitcherApp.c((new Intent("TRANSPORT_GOT_PACKET")).putExtra("data", data));
                }
            }
            
        } catch (Exception e) {
            if (AppConfig.DEBUG_TCP) { StitcherLogger.d(TAG, "TCP/IP READ DATA FAIL", e); }
            StitcherApp.c((new Intent("TRANSPORT_READ_FAIL")));
        }
    }
}

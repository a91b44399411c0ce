package com.pelvarel.automotive;

/**
 * BluetoothTransport and TcpTransport send the whole array and ignore offset.
 */
public interface DataTransport {
    public void write(byte[] data);
    public void write(byte[] data, int offset);
}

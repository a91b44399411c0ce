package com.pelvarel.automotive;

/**
 * BluetoothTransport and TcpTransport send the whole array and ignore offset.
 */
public interface DataTransport {
    public void write(byte[] data);
    public void write(byte[] data, int offset);
    // The names the protocols call these by.
    default void write3(byte[] data) { write(data); }
    default void write2(byte[] data, int offset) { write(data, offset); }
}

/*
 * Builds and reads a buffering notification whose one-byte payload is the buffer percentage. The
 * received-packet constructor does no checking, and getBufferPercentage reads the byte at offset 0
 * as a signed Java byte.
 */
package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

public class NotifyBuffering extends Request
{
    public NotifyBuffering (char trans, byte bufferPercentage)
    {
        ByteBuffer payload = getByteBuffer(1);

        payload.put(bufferPercentage);

        super.build(payload, Dialect.VDIP_INTERNET_RADIO, InternetRadioCmd.VDIP_NOTIFY_BUFFERING.value(), trans);
    }

    public NotifyBuffering (Request packet)
    {
        buffer = getByteBuffer(packet.getBytes());
    }

    public byte getBufferPercentage()
    {
        return getPayload().get(0);
    }
}

/*
 * Builds and reads the internet-radio fast-forward packet, whose payload is a single speed byte.
 * One constructor encodes the speed for sending. The other takes a received Request, and getSpeed
 * then reads that byte back.
 */
package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

public class FastForward extends Request
{
    public FastForward (char trans, byte speed)
    {
        ByteBuffer payload = getByteBuffer(1);
        payload.put(speed);
        super.build(payload, Dialect.VDIP_INTERNET_RADIO, InternetRadioCmd.VDIP_FAST_FORWARD.value(), trans);
    }

    public FastForward (Request packet)
    {
        buffer = getByteBuffer(packet.getBytes());
    }

    public byte getSpeed()
    {
        return getPayload().get();
    }
}

/*
 * Builds and reads a track time notification whose two-byte payload holds the playback minutes at
 * offset 0 and the seconds at offset 1. Both getters return the raw signed bytes with no range
 * check.
 */
package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

public class NotifyTrackTime extends Request
{
    public NotifyTrackTime (char trans, byte playbackMinutes, byte playbackSeconds)
    {
        ByteBuffer payload = getByteBuffer(2);

        payload.put(playbackMinutes);
        payload.put(playbackSeconds);

        super.build(payload, Dialect.VDIP_INTERNET_RADIO, InternetRadioCmd.VDIP_NOTIFY_TRACK_TIME.value(), trans);
    }

    public NotifyTrackTime (Request packet)
    {
        buffer = getByteBuffer(packet.getBytes());
    }

    public byte getMinutes()
    {
        return getPayload().get(0);
    }

    public byte getSeconds()
    {
        return getPayload().get(1);
    }
}

/*
 * Builds and reads a playback status notification. The status enum is stored as its one-byte value
 * and mapped back through PlaybackStatus.eval when read.
 */
package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;
import com.zennolor.vdip.packet.response.PlaybackStatus;

import java.nio.ByteBuffer;

public class NotifyPlaybackStatus extends Request
{
    public NotifyPlaybackStatus (char trans, PlaybackStatus playbackStatus)
    {
        ByteBuffer payload = getByteBuffer(1);

        payload.put(playbackStatus.value());

        super.build(payload, Dialect.VDIP_INTERNET_RADIO, InternetRadioCmd.VDIP_NOTIFY_PLAYBACK_STATUS.value(), trans);
    }

    public NotifyPlaybackStatus (Request packet)
    {
        // Nothing is validated here; the status byte is only interpreted when getPlaybackStatus
        // runs.
        buffer = getByteBuffer(packet.getBytes());
    }

    public PlaybackStatus getPlaybackStatus()
    {
        return PlaybackStatus.eval(getPayload().get(0));
    }
}

/*
 * Builds a track-finished notification with an empty payload, so the dialect, command and
 * transaction id are its whole content.
 */
package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

public class NotifyTrackFinished extends Request
{
    public NotifyTrackFinished (char trans)
    {
        super.build(getByteBuffer(0), Dialect.VDIP_INTERNET_RADIO, InternetRadioCmd.VDIP_NOTIFY_TRACK_FINISHED.value(), trans);
    }
}

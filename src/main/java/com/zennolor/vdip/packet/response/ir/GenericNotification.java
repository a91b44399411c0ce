/*
 * Builds and reads an internet-radio generic notification. Its payload is one notification id
 * byte, a two-byte error code and the encoded notification text. Each getter reads its field at a
 * fixed offset, and the text runs from offset 3 to the end of the payload.
 */
package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.exception.MalformedPacketException;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

public class GenericNotification extends Request
{
    public GenericNotification (char trans, byte notificationId, char errorCode, String notification)
    {
        try
        {
            // Any failure while encoding the text or filling the buffer is rethrown as
            // MalformedPacketException, so callers see a single exception type.
            byte[] notificationBytes = encode(notification);

            ByteBuffer payload = getByteBuffer(3 + notificationBytes.length);

            payload.put(notificationId);
            payload.putChar(errorCode);
            payload.put(notificationBytes, 0, notificationBytes.length);

            super.build(payload, Dialect.VDIP_INTERNET_RADIO, InternetRadioCmd.VDIP_GENERIC_NOTIFICATION.value(), trans);
        }
        catch (Exception e)
        {
            throw new MalformedPacketException(e);
        }
    }

    public GenericNotification (Request packet)
    {
        buffer = getByteBuffer(packet.getBytes());
    }

    public char getErrorCode()
    {
        return getPayload().getChar(1);
    }

    public String getNotification()
    {
        ByteBuffer payload = getPayload();

        // The length is the payload capacity minus the 3 header bytes; for a 10-byte payload this
        // decodes 7 bytes starting at offset 3.
        return decode(payload, GENERIC_NOTIFICATION_OFFSET, payload.capacity() - (GENERIC_NOTIFICATION_OFFSET));
    }

    public byte getNotificationId()
    {
        return getPayload().get(NOTIFICATION_ID_OFFSET);
    }

    private static final int GENERIC_NOTIFICATION_OFFSET = 3;

    private static final int NOTIFICATION_ID_OFFSET      = 0;
}

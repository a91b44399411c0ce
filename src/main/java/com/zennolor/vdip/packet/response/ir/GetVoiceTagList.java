/*
 * Builds and reads a voice tag list request that carries a two-byte start index and a two-byte
 * length. The values are written as signed shorts but read back as unsigned chars.
 */
package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;

import java.nio.ByteBuffer;

public class GetVoiceTagList extends Request
{
    public GetVoiceTagList (char trans, short startIndex, short length)
    {
        ByteBuffer payload = getByteBuffer(4);

        payload.putShort(startIndex);
        payload.putShort(length);

        super.build(payload, Dialect.VDIP_INTERNET_RADIO, InternetRadioCmd.VDIP_GET_VOICE_TAG_LIST.value(), trans);
    }

    public GetVoiceTagList (Request packet)
    {
        buffer = getByteBuffer(packet.getBytes());
    }

    /**
     * A short of -1 is written as two 0xFF bytes and comes back from getChar as 65535.
     */
    public char getLength()
    {
        ByteBuffer payload = getPayload();

        return payload.getChar(LENGTH_OFFSET);
    }

    public char getStartIndex()
    {
        ByteBuffer payload = getPayload();

        return payload.getChar(START_INDEX_OFFSET);
    }

    private static final int LENGTH_OFFSET      = 2;

    private static final int START_INDEX_OFFSET = 0;
}

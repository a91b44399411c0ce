/*
 * Builds and reads the reply that describes artwork support: a two-byte maximum buffer size at
 * offset 0, followed by an image format byte at offset 2. The format is written through its value
 * and mapped back by ImageFormat.eval.
 */
package com.zennolor.vdip.packet.response.ir;

import com.zennolor.vdip.command.InternetRadioCmd;
import com.zennolor.vdip.packet.Dialect;
import com.zennolor.vdip.packet.request.Request;
import com.zennolor.vdip.packet.response.ImageFormat;

import java.nio.ByteBuffer;

public class RetArtworkCapabilities extends Request
{
    /**
     * Using char keeps the size unsigned, so values up to 65535 fit in the two bytes.
     */
    public RetArtworkCapabilities (char trans, char maxBufferSize, ImageFormat imageFormat)
    {
        ByteBuffer payload = getByteBuffer(2 + 1);

        payload.putChar(maxBufferSize);
        payload.put(imageFormat.value());

        super.build(payload, Dialect.VDIP_INTERNET_RADIO, InternetRadioCmd.VDIP_RET_ARTWORK_CAPABILITIES.value(), trans);
    }

    public RetArtworkCapabilities (Request packet)
    {
        buffer = getByteBuffer(packet.getBytes());
    }

    public ImageFormat getImageFormat()
    {
        return ImageFormat.eval(getPayload().get(IMAGE_FORMAT_OFFSET));
    }

    public char getMaxBufferSize()
    {
        return getPayload().getChar(MAX_BUFFER_SIZE_OFFSET);
    }

    private static final int IMAGE_FORMAT_OFFSET    = 2;

    private static final int MAX_BUFFER_SIZE_OFFSET = 0;
}

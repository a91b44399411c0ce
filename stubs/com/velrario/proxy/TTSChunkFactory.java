// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy;

import com.velrario.proxy.rpc.TTSChunk;
import com.velrario.proxy.rpc.enums.SpeechCapabilities;

public class TTSChunkFactory
{
    public static TTSChunk createChunk(SpeechCapabilities type, String text)
    {
        TTSChunk chunk = new TTSChunk();
        chunk.setType(type);
        chunk.setText(text);
        return chunk;
    }
}

// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCRequest;
import java.util.Vector;

/**
 * Speech output.
 */
public class Speak extends RPCRequest
{
    private Vector<TTSChunk> ttsChunks;

    public Vector<TTSChunk> getTtsChunks()
    {
        return ttsChunks;
    }

    public void setTtsChunks(Vector<TTSChunk> ttsChunks)
    {
        this.ttsChunks = ttsChunks;
    }
}

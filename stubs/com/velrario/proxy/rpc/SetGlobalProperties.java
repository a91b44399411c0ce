// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCRequest;
import java.util.Vector;

/**
 * The help and timeout prompts of the voice session.
 */
public class SetGlobalProperties extends RPCRequest
{
    private Vector<TTSChunk> helpPrompt;
    private Vector<TTSChunk> timeoutPrompt;

    public Vector<TTSChunk> getHelpPrompt()
    {
        return helpPrompt;
    }

    public void setHelpPrompt(Vector<TTSChunk> helpPrompt)
    {
        this.helpPrompt = helpPrompt;
    }

    public Vector<TTSChunk> getTimeoutPrompt()
    {
        return timeoutPrompt;
    }

    public void setTimeoutPrompt(Vector<TTSChunk> timeoutPrompt)
    {
        this.timeoutPrompt = timeoutPrompt;
    }
}

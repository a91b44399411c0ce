// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

import com.velrario.proxy.rpc.enums.SpeechCapabilities;

/**
 * One piece of speech: text to say, or the name of a pre-recorded prompt.
 */
public class TTSChunk
{
    private String text;
    private SpeechCapabilities type;

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public SpeechCapabilities getType()
    {
        return type;
    }

    public void setType(SpeechCapabilities type)
    {
        this.type = type;
    }
}

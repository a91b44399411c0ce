// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCNotification;
import com.velrario.proxy.rpc.enums.AudioStreamingState;
import com.velrario.proxy.rpc.enums.HMILevel;
import com.velrario.proxy.rpc.enums.SystemContext;

/**
 * The app's HMI level, audio state and system context changed.
 */
public class OnHMIStatus extends RPCNotification
{
    private HMILevel hmiLevel;
    private AudioStreamingState audioStreamingState;
    private SystemContext systemContext;

    public HMILevel getHmiLevel()
    {
        return hmiLevel;
    }

    public void setHmiLevel(HMILevel hmiLevel)
    {
        this.hmiLevel = hmiLevel;
    }

    public AudioStreamingState getAudioStreamingState()
    {
        return audioStreamingState;
    }

    public void setAudioStreamingState(AudioStreamingState audioStreamingState)
    {
        this.audioStreamingState = audioStreamingState;
    }

    public SystemContext getSystemContext()
    {
        return systemContext;
    }

    public void setSystemContext(SystemContext systemContext)
    {
        this.systemContext = systemContext;
    }
}

// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCRequest;

/**
 * A pop-up of up to three lines, for a duration in ms, optionally with a tone.
 */
public class Alert extends RPCRequest
{
    private String alertText1;
    private String alertText2;
    private String alertText3;
    private Boolean playTone;
    private Integer duration;

    public String getAlertText1()
    {
        return alertText1;
    }

    public void setAlertText1(String alertText1)
    {
        this.alertText1 = alertText1;
    }

    public String getAlertText2()
    {
        return alertText2;
    }

    public void setAlertText2(String alertText2)
    {
        this.alertText2 = alertText2;
    }

    public String getAlertText3()
    {
        return alertText3;
    }

    public void setAlertText3(String alertText3)
    {
        this.alertText3 = alertText3;
    }

    public Boolean getPlayTone()
    {
        return playTone;
    }

    public void setPlayTone(Boolean playTone)
    {
        this.playTone = playTone;
    }

    public Integer getDuration()
    {
        return duration;
    }

    public void setDuration(Integer duration)
    {
        this.duration = duration;
    }
}

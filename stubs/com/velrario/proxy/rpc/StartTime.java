// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

/**
 * A clock time as hours, minutes and seconds.
 */
public class StartTime
{
    private Integer hours;
    private Integer minutes;
    private Integer seconds;

    public Integer getHours()
    {
        return hours;
    }

    public void setHours(Integer hours)
    {
        this.hours = hours;
    }

    public Integer getMinutes()
    {
        return minutes;
    }

    public void setMinutes(Integer minutes)
    {
        this.minutes = minutes;
    }

    public Integer getSeconds()
    {
        return seconds;
    }

    public void setSeconds(Integer seconds)
    {
        this.seconds = seconds;
    }
}

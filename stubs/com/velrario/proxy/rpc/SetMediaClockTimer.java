// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCRequest;
import com.velrario.proxy.rpc.enums.UpdateMode;

/**
 * Sets the head unit's media clock (position, length, counting mode).
 */
public class SetMediaClockTimer extends RPCRequest
{
    private StartTime startTime;
    private StartTime endTime;
    private UpdateMode updateMode;

    public StartTime getStartTime()
    {
        return startTime;
    }

    public void setStartTime(StartTime startTime)
    {
        this.startTime = startTime;
    }

    public StartTime getEndTime()
    {
        return endTime;
    }

    public void setEndTime(StartTime endTime)
    {
        this.endTime = endTime;
    }

    public UpdateMode getUpdateMode()
    {
        return updateMode;
    }

    public void setUpdateMode(UpdateMode updateMode)
    {
        this.updateMode = updateMode;
    }
}

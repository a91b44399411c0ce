// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCNotification;
import com.velrario.proxy.rpc.enums.TriggerSource;

/**
 * The user chose a registered command (by voice or menu).
 */
public class OnCommand extends RPCNotification
{
    private Integer cmdID;
    private TriggerSource triggerSource;

    public Integer getCmdID()
    {
        return cmdID;
    }

    public void setCmdID(Integer cmdID)
    {
        this.cmdID = cmdID;
    }

    public TriggerSource getTriggerSource()
    {
        return triggerSource;
    }

    public void setTriggerSource(TriggerSource triggerSource)
    {
        this.triggerSource = triggerSource;
    }
}

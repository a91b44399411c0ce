// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCNotification;
import com.velrario.proxy.rpc.enums.LockScreenStatus;

/**
 * Whether the phone must show its lock screen (driver distraction).
 */
public class OnLockScreenStatus extends RPCNotification
{
    private LockScreenStatus showLockScreen;

    public LockScreenStatus getShowLockScreen()
    {
        return showLockScreen;
    }

    public void setShowLockScreen(LockScreenStatus showLockScreen)
    {
        this.showLockScreen = showLockScreen;
    }
}

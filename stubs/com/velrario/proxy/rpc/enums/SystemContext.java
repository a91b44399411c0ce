// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc.enums;

public enum SystemContext
{
    SYSCTXT_MAIN, SYSCTXT_VRSESSION, SYSCTXT_MENU, SYSCTXT_HMI_OBSCURED, SYSCTXT_ALERT
}

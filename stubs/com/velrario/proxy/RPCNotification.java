// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy;

/**
 * Something the head unit tells the app unasked (HMI status, a voice command, a button press...).
 */
public abstract class RPCNotification extends RPCMessage
{
    protected RPCNotification()
    {
        super("notification");
    }
}

// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCNotification;

public class OnLanguageChange extends RPCNotification
{
}

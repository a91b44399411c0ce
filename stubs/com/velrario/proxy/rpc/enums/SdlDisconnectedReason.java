// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc.enums;

public enum SdlDisconnectedReason
{
    IGNITION_OFF, TRANSPORT_ERROR
}

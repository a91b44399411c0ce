// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy;

/**
 * A request from the app to the head unit; the head unit answers it with a response carrying the
 * same correlation id.
 */
public abstract class RPCRequest extends RPCMessage
{
    private Integer correlationID;

    protected RPCRequest()
    {
        super("request");
    }

    public Integer getCorrelationID()
    {
        return correlationID;
    }

    public void setCorrelationID(Integer correlationID)
    {
        this.correlationID = correlationID;
    }
}

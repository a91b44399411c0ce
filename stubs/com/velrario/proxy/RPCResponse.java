// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy;

/**
 * The head unit's answer to one request (same correlation id).
 */
public abstract class RPCResponse extends RPCMessage
{
    private Integer correlationID;
    private Boolean success;
    private String info;

    protected RPCResponse()
    {
        super("response");
    }

    public Integer getCorrelationID()
    {
        return correlationID;
    }

    public void setCorrelationID(Integer correlationID)
    {
        this.correlationID = correlationID;
    }

    public Boolean getSuccess()
    {
        return success;
    }

    public void setSuccess(Boolean success)
    {
        this.success = success;
    }

    public String getInfo()
    {
        return info;
    }

    public void setInfo(String info)
    {
        this.info = info;
    }
}

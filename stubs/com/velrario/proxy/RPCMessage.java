// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy;

/**
 * Common part of what travels between app and head unit. The function name is the class name, a
 * response dropping its "Response" suffix (PutFileResponse answers "PutFile").
 */
public abstract class RPCMessage
{
    private final String messageType;

    protected RPCMessage(String messageType)
    {
        this.messageType = messageType;
    }

    /** "request", "response" or "notification". */
    public String getMessageType()
    {
        return messageType;
    }

    public String getFunctionName()
    {
        String name = getClass().getSimpleName();
        if ("response".equals(messageType) && name.endsWith("Response") && name.length() > "Response".length())
        { name = name.substring(0, name.length() - "Response".length()); }
        return name;
    }
}

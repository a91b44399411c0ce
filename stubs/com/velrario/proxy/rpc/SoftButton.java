// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

import com.velrario.proxy.rpc.enums.SoftButtonType;
import com.velrario.proxy.rpc.enums.SystemAction;

/**
 * An on-screen button; its id comes back in OnButtonPress.getCustomButtonName().
 */
public class SoftButton
{
    private Integer softButtonID;
    private SoftButtonType type;
    private String text;
    private SystemAction systemAction;

    public Integer getSoftButtonID()
    {
        return softButtonID;
    }

    public void setSoftButtonID(Integer softButtonID)
    {
        this.softButtonID = softButtonID;
    }

    public SoftButtonType getType()
    {
        return type;
    }

    public void setType(SoftButtonType type)
    {
        this.type = type;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public SystemAction getSystemAction()
    {
        return systemAction;
    }

    public void setSystemAction(SystemAction systemAction)
    {
        this.systemAction = systemAction;
    }
}

// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCNotification;
import com.velrario.proxy.rpc.enums.ButtonEventMode;
import com.velrario.proxy.rpc.enums.ButtonName;

/**
 * A button went down or up.
 */
public class OnButtonEvent extends RPCNotification
{
    private ButtonName buttonName;
    private ButtonEventMode buttonEventMode;
    private Integer customButtonName;

    public ButtonName getButtonName()
    {
        return buttonName;
    }

    public void setButtonName(ButtonName buttonName)
    {
        this.buttonName = buttonName;
    }

    public ButtonEventMode getButtonEventMode()
    {
        return buttonEventMode;
    }

    public void setButtonEventMode(ButtonEventMode buttonEventMode)
    {
        this.buttonEventMode = buttonEventMode;
    }

    public Integer getCustomButtonName()
    {
        return customButtonName;
    }

    public void setCustomButtonName(Integer customButtonName)
    {
        this.customButtonName = customButtonName;
    }
}

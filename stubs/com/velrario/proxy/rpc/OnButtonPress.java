// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCNotification;
import com.velrario.proxy.rpc.enums.ButtonName;
import com.velrario.proxy.rpc.enums.ButtonPressMode;

/**
 * A subscribed button or a soft button (CUSTOM_BUTTON with its id) was pressed.
 */
public class OnButtonPress extends RPCNotification
{
    private ButtonName buttonName;
    private ButtonPressMode buttonPressMode;
    private Integer customButtonName;

    public ButtonName getButtonName()
    {
        return buttonName;
    }

    public void setButtonName(ButtonName buttonName)
    {
        this.buttonName = buttonName;
    }

    public ButtonPressMode getButtonPressMode()
    {
        return buttonPressMode;
    }

    public void setButtonPressMode(ButtonPressMode buttonPressMode)
    {
        this.buttonPressMode = buttonPressMode;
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

// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCRequest;
import com.velrario.proxy.rpc.enums.ButtonName;

/**
 * Asks for OnButtonPress notifications of one hardware button.
 */
public class SubscribeButton extends RPCRequest
{
    private ButtonName buttonName;

    public ButtonName getButtonName()
    {
        return buttonName;
    }

    public void setButtonName(ButtonName buttonName)
    {
        this.buttonName = buttonName;
    }
}

// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCRequest;
import com.velrario.proxy.rpc.enums.TextAlignment;
import java.util.Vector;

/**
 * A screen update: four text lines, media track, graphic and soft buttons.
 */
public class Show extends RPCRequest
{
    private String mainField1;
    private String mainField2;
    private String mainField3;
    private String mainField4;
    private String mediaTrack;
    private TextAlignment alignment;
    private Image graphic;
    private Vector<SoftButton> softButtons;

    public String getMainField1()
    {
        return mainField1;
    }

    public void setMainField1(String mainField1)
    {
        this.mainField1 = mainField1;
    }

    public String getMainField2()
    {
        return mainField2;
    }

    public void setMainField2(String mainField2)
    {
        this.mainField2 = mainField2;
    }

    public String getMainField3()
    {
        return mainField3;
    }

    public void setMainField3(String mainField3)
    {
        this.mainField3 = mainField3;
    }

    public String getMainField4()
    {
        return mainField4;
    }

    public void setMainField4(String mainField4)
    {
        this.mainField4 = mainField4;
    }

    public String getMediaTrack()
    {
        return mediaTrack;
    }

    public void setMediaTrack(String mediaTrack)
    {
        this.mediaTrack = mediaTrack;
    }

    public TextAlignment getAlignment()
    {
        return alignment;
    }

    public void setAlignment(TextAlignment alignment)
    {
        this.alignment = alignment;
    }

    public Image getGraphic()
    {
        return graphic;
    }

    public void setGraphic(Image graphic)
    {
        this.graphic = graphic;
    }

    public Vector<SoftButton> getSoftButtons()
    {
        return softButtons;
    }

    public void setSoftButtons(Vector<SoftButton> softButtons)
    {
        this.softButtons = softButtons;
    }
}

// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

/**
 * What the head unit's display can do.
 */
public class DisplayCapabilities
{
    private Boolean graphicSupported;

    public Boolean getGraphicSupported()
    {
        return graphicSupported;
    }

    public void setGraphicSupported(Boolean graphicSupported)
    {
        this.graphicSupported = graphicSupported;
    }
}

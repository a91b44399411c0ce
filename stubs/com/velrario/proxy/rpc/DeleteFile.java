// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCRequest;

/**
 * Deletes an uploaded file.
 */
public class DeleteFile extends RPCRequest
{
    private String sdlFileName;

    public String getSdlFileName()
    {
        return sdlFileName;
    }

    public void setSdlFileName(String sdlFileName)
    {
        this.sdlFileName = sdlFileName;
    }
}

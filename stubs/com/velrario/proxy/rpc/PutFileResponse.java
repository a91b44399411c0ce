// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCResponse;

/**
 * Answer to PutFile, with the space left on the head unit.
 */
public class PutFileResponse extends RPCResponse
{
    private Integer spaceAvailable;

    public Integer getSpaceAvailable()
    {
        return spaceAvailable;
    }

    public void setSpaceAvailable(Integer spaceAvailable)
    {
        this.spaceAvailable = spaceAvailable;
    }
}

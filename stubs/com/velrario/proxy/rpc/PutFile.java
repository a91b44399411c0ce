// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

import com.velrario.proxy.RPCRequest;
import com.velrario.proxy.rpc.enums.FileType;

/**
 * Uploads a file (bulk data) to the head unit under a name.
 */
public class PutFile extends RPCRequest
{
    private String sdlFileName;
    private FileType fileType;
    private byte[] bulkData;

    public String getSdlFileName()
    {
        return sdlFileName;
    }

    public void setSdlFileName(String sdlFileName)
    {
        this.sdlFileName = sdlFileName;
    }

    public FileType getFileType()
    {
        return fileType;
    }

    public void setFileType(FileType fileType)
    {
        this.fileType = fileType;
    }

    public byte[] getBulkData()
    {
        return bulkData;
    }

    public void setBulkData(byte[] bulkData)
    {
        this.bulkData = bulkData;
    }
}

// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.proxy.rpc;

import com.velrario.proxy.rpc.enums.ImageType;

/**
 * Names a file uploaded to the head unit ("" clears the graphic).
 */
public class Image
{
    private String value;
    private ImageType imageType;

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public ImageType getImageType()
    {
        return imageType;
    }

    public void setImageType(ImageType imageType)
    {
        this.imageType = imageType;
    }
}

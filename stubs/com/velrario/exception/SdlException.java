// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.exception;

/**
 * Raised by the proxy: creating it, sending on a closed or disposed link, a bad argument.
 */
public class SdlException extends Exception
{
    private final SdlExceptionCause sdlExceptionCause;

    public SdlException(String message, SdlExceptionCause cause)
    {
        super(message);
        sdlExceptionCause = cause;
    }

    public SdlExceptionCause getSdlExceptionCause()
    {
        return sdlExceptionCause;
    }
}

// Stand-in for the outside car-connectivity (head-unit) proxy library, written from the calls in this app.
package com.velrario.exception;

public enum SdlExceptionCause
{
    BLUETOOTH_ADAPTER_NULL, BLUETOOTH_DISABLED, INVALID_ARGUMENT, SDL_CONNECTION_FAILED, SDL_PROXY_DISPOSED
}

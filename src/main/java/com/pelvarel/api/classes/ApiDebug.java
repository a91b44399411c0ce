package com.pelvarel.api.classes;

/**
 * Switch for logging the API traffic; off.
 */
public final class ApiDebug {
    public static final boolean loggingEnabled = false;

    private ApiDebug() {
    }
}

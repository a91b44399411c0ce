// Stand-in for the Google Play services status (common.api), which no registry serves here: the
// outcome of a request, a code with an optional message. It is itself a Result.
package com.google.android.gms.common.api;

public final class Status implements Result {
    /** Status codes of the stand-ins. */
    public static final int SUCCESS = 0;
    public static final int INVALID_REQUEST = 1;
    public static final int INTERRUPTED = 2;
    public static final int TIMEOUT = 3;

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }
}

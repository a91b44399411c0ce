// Stand-in for the Cast framework's session, which no registry serves here: a connection to a cast
// device, from connecting through connected to ended. SessionManager drives its state.
package com.google.android.gms.cast.framework;

public abstract class Session {
    static final int STATE_CONNECTING = 1;
    static final int STATE_CONNECTED = 2;
    static final int STATE_ENDING = 3;
    static final int STATE_ENDED = 4;

    private final String sessionId;
    private int state = STATE_CONNECTING;

    Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isConnecting() {
        return state == STATE_CONNECTING;
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    void setState(int state) {
        this.state = state;
    }
}

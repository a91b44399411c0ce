// Stand-in for the Cast framework's session listener, which no registry serves here: told on the
// main thread as a cast session starts and ends.
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T extends Session> {
    void onSessionStarting(T session);

    void onSessionStarted(T session, String sessionId);

    void onSessionEnding(T session);

    void onSessionEnded(T session, int error);
}

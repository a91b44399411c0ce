// Stand-in for the Cast framework's cast session, which no registry serves here: a session with
// the stand-in cast device, whose player the app drives through getRemoteMediaClient().
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    CastSession(String sessionId) {
        super(sessionId);
    }

    /** The device's player while the session is connected, otherwise null. */
    public RemoteMediaClient getRemoteMediaClient() {
        return isConnected() ? remoteMediaClient : null;
    }

    void end(boolean stopCasting) {
        remoteMediaClient.detach(stopCasting);
    }
}

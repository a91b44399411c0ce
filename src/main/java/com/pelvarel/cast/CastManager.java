package com.pelvarel.cast;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.PlayerControl;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.services.PlaybackService;
import com.pelvarel.utils.StitcherLogger;

/**
 * Where playback runs: on the phone (LOCAL) or on the cast device (REMOTE). getInstance() returns
 * the current place. The cast state behind it is shared, so the instance methods act the same on
 * either constant.
 */
public enum CastManager {
	LOCAL,
	REMOTE;

    public static MenuItem findMenuItem(final Menu menu, int menuResourceId) {
        
    	MenuItem item = menu.findItem(menuResourceId);
		return item;
    }

    private static final String TAG = "CastManager";

    private static CastManager location = LOCAL;
    private static SessionManager sessionManager = null;
    private static CastPlayer castPlayer = null;
    private static final SessionListener sessionListener = new SessionListener();

    public static CastManager getInstance() {
        return location;
    }

    /**
     * True from the start of a cast session to its end: the playback service then plays through
     * getRemotePlayer().
     */
    public static boolean isRemote() {
        return location == REMOTE;
    }

    /**
     * The name the service's audio focus, ad and notice paths use for isRemote().
     */
    public static boolean isCasting() {
        return isRemote();
    }

    /**
     * Static, so the CastManager.getInstance().isConnected() form calls it too.
     */
    public static boolean isConnected() {
        Session session = getCurrentSession();
        return session != null && session.isConnected();
    }

    public static boolean isConnecting() {
        Session session = getCurrentSession();
        return session != null && session.isConnecting();
    }

    /**
     * A session exists, whether connecting, connected or ending.
     */
    public static boolean isSessionActive() {
        return getCurrentSession() != null;
    }

    private static Session getCurrentSession() {
        return (sessionManager == null) ? null : sessionManager.getCurrentSession();
    }

    /**
     * Listens to the cast framework's sessions. A session that is already connected is taken up
     * at once. Without the cast framework (no options provider declared) casting stays off.
     */
    public void initialize() {
        try {
            SessionManager manager = CastContext.getSharedInstance(StitcherApp.getAppContext()).getSessionManager();
            if (manager != sessionManager) {
                if (sessionManager != null) {
                    sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
                }
                sessionManager = manager;
                location = LOCAL;
                manager.addSessionManagerListener(sessionListener, CastSession.class);
            }
            CastSession session = manager.getCurrentCastSession();
            if (session != null && session.isConnected()) {
                startRemote(session);
            }
        } catch (Exception e) {
            StitcherLogger.e(TAG, e);
        }
    }

    public void endSession() {
        if (sessionManager != null) {
            sessionManager.endCurrentSession(true);
        }
    }

    public PlayerControl getRemotePlayer() {
        return getCastPlayer();
    }

    public CastPlayer getCastPlayer() {
        return castPlayer;
    }

    /**
     * The episode the cast device holds, 0 when none.
     */
    public long getCurrentEpisodeId() {
        return (castPlayer == null) ? 0 : castPlayer.getPlayingEpisodeId();
    }

    /**
     * Hands playback to the session's device: the playback service switches its player over.
     */
    private static void startRemote(CastSession session) {
        RemoteMediaClient client = session.getRemoteMediaClient();
        if (client == null) {
            return;
        }
        if (castPlayer == null) {
            castPlayer = new CastPlayer(client);
        } else if (castPlayer.isRemoteClientChanged(client)) {
            castPlayer.setRemoteMediaClient(client);
        }
        location = REMOTE;
        PlaybackService.switchToRemotePlayingAsync();
        StitcherApp.sendLocalBroadcast(new Intent("MEDIA_SESSION_CHANGED"));
    }

    private static class SessionListener implements SessionManagerListener<CastSession> {
        @Override
        public void onSessionStarting(CastSession session) {
            if (AppConfig.DEBUG) StitcherLogger.d(TAG, "onSessionStarting()");
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            if (AppConfig.DEBUG) StitcherLogger.d(TAG, "onSessionStarted(): sessionId = " + sessionId);
            startRemote(session);
        }

        /**
         * The device stops as the session ends: the player keeps the last position and hears no
         * more, so the stop is not taken for the end of the episode.
         */
        @Override
        public void onSessionEnding(CastSession session) {
            if (AppConfig.DEBUG) StitcherLogger.d(TAG, "onSessionEnding()");
            if (castPlayer != null) {
                castPlayer.syncCurrentPosition();
                castPlayer.releaseListeners();
            }
        }

        /**
         * Playback returns to the phone, paused at the position the device reached.
         */
        @Override
        public void onSessionEnded(CastSession session, int error) {
            if (AppConfig.DEBUG) StitcherLogger.d(TAG, "onSessionEnded(): error = " + error);
            boolean wasRemote = isRemote();
            location = LOCAL;
            if (wasRemote) {
                PlaybackService.pausePlaybackAsync2();
                StitcherApp.sendLocalBroadcast(new Intent("MEDIA_SESSION_CHANGED"));
            }
        }
    }
}

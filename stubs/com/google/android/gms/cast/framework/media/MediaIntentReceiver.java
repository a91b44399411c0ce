// Stand-in for the Cast framework's media intent receiver, which no registry serves here. It turns
// the cast media notification's actions (ACTION_*) into calls of the protected hooks, with the
// current cast session and, for forward/rewind, the skip step of the app's NotificationOptions;
// STOP_CASTING ends the session. The app subclasses it and overrides the hooks. The stand-in
// builds no notification, so these intents come from whoever sends them (a test).
package com.google.android.gms.cast.framework.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;

public class MediaIntentReceiver extends BroadcastReceiver {
    public static final String ACTION_TOGGLE_PLAYBACK = "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK";
    public static final String ACTION_SKIP_NEXT = "com.google.android.gms.cast.framework.action.SKIP_NEXT";
    public static final String ACTION_FORWARD = "com.google.android.gms.cast.framework.action.FORWARD";
    public static final String ACTION_REWIND = "com.google.android.gms.cast.framework.action.REWIND";
    public static final String ACTION_STOP_CASTING = "com.google.android.gms.cast.framework.action.STOP_CASTING";

    /** Skip step when the app gives no notification options. */
    static final long DEFAULT_SKIP_STEP_MS = 30000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        CastContext castContext = CastContext.getSharedInstance(context);
        SessionManager sessionManager = castContext.getSessionManager();
        Session session = sessionManager.getCurrentSession();
        switch (action) {
            case ACTION_TOGGLE_PLAYBACK:
                onReceiveActionTogglePlayback(session);
                break;
            case ACTION_SKIP_NEXT:
                onReceiveActionSkipNext(session);
                break;
            case ACTION_FORWARD:
                onReceiveActionForward(session, skipStepMs(castContext));
                break;
            case ACTION_REWIND:
                onReceiveActionRewind(session, skipStepMs(castContext));
                break;
            case ACTION_STOP_CASTING:
                sessionManager.endCurrentSession(true);
                break;
            default:
                onReceiveOtherAction(action, intent);
                break;
        }
    }

    // The hooks below do nothing here; the app's subclass overrides each of them.

    protected void onReceiveActionTogglePlayback(Session session) {
    }

    protected void onReceiveActionSkipNext(Session session) {
    }

    protected void onReceiveActionForward(Session session, long forwardStepMs) {
    }

    protected void onReceiveActionRewind(Session session, long rewindStepMs) {
    }

    protected void onReceiveOtherAction(String action, Intent intent) {
    }

    private static long skipStepMs(CastContext castContext) {
        CastOptions options = castContext.getCastOptions();
        if (options.getCastMediaOptions() == null || options.getCastMediaOptions().getNotificationOptions() == null) {
            return DEFAULT_SKIP_STEP_MS;
        }
        return options.getCastMediaOptions().getNotificationOptions().getSkipStepMs();
    }
}

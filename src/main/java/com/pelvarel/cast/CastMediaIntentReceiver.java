/*
 * Turns the cast notification's button taps into app-wide broadcasts: forward and rewind become
 * THIRTY_FORWARD and THIRTY_BACK, skip next becomes NEXT_EPISODE, and play/pause becomes
 * PLAY_PAUSE_TOGGLE. CastOptionsProvider names this class as the media intent receiver. These
 * overrides never call super, so they run in place of the base class's handling of those actions.
 * Any other action is only logged, in debug builds.
 */
package com.pelvarel.cast;

import android.content.Intent;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.StitcherLogger;

public class CastMediaIntentReceiver extends MediaIntentReceiver {
	private static final String TAG = CastManager.class.getSimpleName();
	
	
    // The following methods are called when the cast receives the corresponding action
    @Override
    protected void onReceiveActionForward(Session session, long forwardStepMS) {
        if (AppConfig.DEBUG)
        {
            // The step length only appears in this log; the broadcast carries no extras, so the
            // step given here does not reach the app.
            StitcherLogger.i(TAG, "onReceiveActionForward forwardStepMS: " + forwardStepMS);
        }
        
        // Handle forward action here
        StitcherApp.sendBroadcastIntent(new Intent("THIRTY_FORWARD"));
    }

    @Override
    protected void onReceiveActionRewind(Session session, long rewindStepMS) {
        if (AppConfig.DEBUG)
        {
            StitcherLogger.i(TAG, "onReceiveActionRewind rewindStepMS: " + rewindStepMS);
        }
        
        // Handle rewind action here
        StitcherApp.sendBroadcastIntent(new Intent("THIRTY_BACK"));
    }

    @Override
    protected void onReceiveActionSkipNext(Session session) {
        if (AppConfig.DEBUG)
        {
            StitcherLogger.i(TAG, "onReceiveActionSkipNext");
        }
        
        // Handle skip next action here
  		StitcherApp.sendBroadcastIntent(new Intent("NEXT_EPISODE"));
    }

    @Override
    protected void onReceiveActionTogglePlayback(Session session) {
        if (AppConfig.DEBUG)
        {
            StitcherLogger.i(TAG, "onReceiveActionTogglePlayback");
        }
        
        // Handle toggle-playback action here
  		StitcherApp.sendBroadcastIntent(new Intent("PLAY_PAUSE_TOGGLE"));
    }

    @Override
    protected void onReceiveOtherAction(String action, Intent intent) {
        if (AppConfig.DEBUG)
        {
            // An action with no override of its own ends here and is dropped after the debug log.
            StitcherLogger.i(TAG, "onReceiveOtherAction action: " + action);
        }
    }

}

/*
 * A local broadcast receiver tied to a PlayerActivity. END_OF_PLAYLIST unregisters the activity's
 * playback receiver and finishes the activity. PLAYBACK_STARTED may also send REFERRAL_USED_APP to
 * PostService. PLAYBACK_STARTED, PLAYBACK_LOADING and NOW_PLAYING_INFO then bring up the player
 * for non-live content, copy the episode id and title into the activity and refresh the options
 * menu.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.cu;

import com.pelvarel.api.classes.AppConfig;
import com.pelvarel.receivers.StitcherBroadcastReceiver;
import com.pelvarel.services.PostService;

class PlayerActivity$1 extends StitcherBroadcastReceiver {

    final PlayerActivity activity;


    PlayerActivity$1(PlayerActivity playeractivity, String paramString) {
        super(paramString);
        activity = playeractivity;
    }

    public void onReceive(String paramString, Intent paramIntent) {
        // Events that arrive while input is blocked are dropped, not kept for later.
        if (activity.isInputBlocked()) {
            return;
        }
        // Turns the action into a small code; an unknown action keeps -1 and returns in the
        // default branch.
        int action = -1;
        switch (paramString) {
            case "END_OF_PLAYLIST":
                action = 0;
                break;
            case "PLAYBACK_STARTED":
                action = 1;
                break;
            case "PLAYBACK_LOADING":
                action = 2;
                break;
            case "NOW_PLAYING_INFO":
                action = 3;
                break;
        }

        switch (action) {
            case 0:
                // The receiver is unregistered before finishing, so no more playback events reach
                // the closing activity.
                PlayerActivity.getPlaybackReceiver(activity).unregisterLocalReceiver();
                activity.finish();
                return;
            case 1:
                // Both checks must pass: aJ() must be true, and System.currentTimeMillis() minus
                // aK() must exceed REFERRAL_MIN_DELAY.
                if (cu.a().aJ() && System.currentTimeMillis() - cu.a().aK() > AppConfig.REFERRAL_MIN_DELAY) {
                    StitcherApp.sendToService(new Intent(StitcherApp.getContext(), PostService.class).setAction("REFERRAL_USED_APP"));
                }
                break;
            case 2:
            case 3:
                break;
            default:
                return;
        }

        // Missing extras read as not live, episode id 0 and a null title.
        if (!paramIntent.getBooleanExtra("live", false) && !PlayerActivity.isPlayerShown(activity)) {
            PlayerActivity.initPlayer(activity);
        }
        PlayerActivity.setEpisodeId(activity, paramIntent.getLongExtra("episodeId", 0L));
        PlayerActivity.setTitle(activity, paramIntent.getStringExtra("title"));
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void registerLocalReceiver() {
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("END_OF_PLAYLIST");
        intentfilter.addAction("PLAYBACK_STARTED");
        intentfilter.addAction("PLAYBACK_LOADING");
        intentfilter.addAction("NOW_PLAYING_INFO");
        registerLocalReceiver(intentfilter);
    }
}

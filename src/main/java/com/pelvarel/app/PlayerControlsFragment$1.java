/*
 * A local broadcast receiver that turns nine playback actions into updates of a
 * PlayerControlsFragment. TIME_UPDATE passes the time; NOW_PLAYING_INFO, PLAYBACK_LOADING,
 * PLAYBACK_STARTED and PLAYBACK_STOPPED pass the whole extras bundle; source errors and buffer
 * start or end set buffering; BUFFER_UPDATE passes the percent.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.content.IntentFilter;

import com.pelvarel.receivers.StitcherBroadcastReceiver;

class PlayerControlsFragment$1 extends StitcherBroadcastReceiver {

    final PlayerControlsFragment fragment;

    PlayerControlsFragment$1(PlayerControlsFragment playercontrolsfragment, String paramString) {
        super(paramString);
        fragment = playercontrolsfragment;
    }

    public void onReceive(String s, Intent intent) {
        int action;
        // An unknown action keeps -1 and falls into default, which does nothing.
        action = -1;
        switch (s) {
            case "TIME_UPDATE":
                action = 0;
                break;
            case "NOW_PLAYING_INFO":
                action = 1;
                break;
            case "PLAYBACK_LOADING":
                action = 2;
                break;
            case "PLAYBACK_STARTED":
                action = 3;
                break;
            case "PLAYBACK_STOPPED":
                action = 4;
                break;
            case "PLAYBACK_SOURCE_ERROR":
                action = 5;
                break;
            case "BUFFER_START":
                action = 6;
                break;
            case "BUFFER_END":
                action = 7;
                break;
            case "BUFFER_UPDATE":
                action = 8;
                break;
        }

        switch (action) {
            default:
                break;
            case 0:
                // A missing time extra reads as 0.
                PlayerControlsFragment.updateTime(fragment, intent.getIntExtra("time", 0));
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                PlayerControlsFragment.updatePlaybackInfo(fragment, intent.getExtras());
                break;
            case 5:
            // All three actions call the same setBuffering with no argument, so the fragment
            // cannot tell them apart.
            case 6:
            case 7:
                PlayerControlsFragment.setBuffering(fragment);
                break;
            case 8:
                // A missing percent reads as 0.
                PlayerControlsFragment.updateBufferPercent(fragment, intent.getIntExtra("percent", 0));
                break;
        }
    }

    @Override
    public void registerLocalReceiver() {
        // The filter lists exactly the nine actions mapped above; adding an action in one place
        // needs the same change in the other.
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("TIME_UPDATE");
        intentfilter.addAction("NOW_PLAYING_INFO");
        intentfilter.addAction("PLAYBACK_LOADING");
        intentfilter.addAction("PLAYBACK_STARTED");
        intentfilter.addAction("PLAYBACK_STOPPED");
        intentfilter.addAction("PLAYBACK_SOURCE_ERROR");
        intentfilter.addAction("BUFFER_START");
        intentfilter.addAction("BUFFER_END");
        intentfilter.addAction("BUFFER_UPDATE");
        registerLocalReceiver(intentfilter);
    }
}

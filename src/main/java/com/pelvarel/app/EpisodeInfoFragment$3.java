/*
 * Click handler whose action depends on the value of getSessionInfo(fragment).u(). For ACTIVE it
 * broadcasts GOTO_FEED with the feed id. For any other value it shows the offline dialog when the
 * device is offline; otherwise it broadcasts PROMPT_FOR_AUTHENTICATION carrying the feed's auth
 * method, id and name plus the episode id.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.view.View;

class EpisodeInfoFragment$3 implements android.view.View.OnClickListener {
    final EpisodeInfoFragment fragment;

    EpisodeInfoFragment$3(EpisodeInfoFragment episodeInfoFragment) {
        fragment = episodeInfoFragment;
    }

    @Override
    public void onClick(View view) {
        // Both the feed and the episode item are required, because the authentication broadcast
        // carries values taken from each.
        if (EpisodeInfoFragment.getFeed(fragment) != null && EpisodeInfoFragment.getEpisodeItem(fragment) != null) {
            switch (EpisodeInfoFragment.getSessionInfo(fragment).u())
        {
            case ACTIVE:
                Intent intent = (new Intent("GOTO_FEED")).putExtra("EXTRA_FEED_ID", EpisodeInfoFragment.getFeed(fragment).getFeedId());
                StitcherApp.sendLocalBroadcast(intent);
                return;
            default:
                if(EpisodeInfoFragment.getDeviceInfo(fragment).isOffline())
                {
                    EpisodeInfoFragment.getBaseActivity(fragment).showOfflineDialog();
                    return;
                }
                Intent intent1 = new Intent("PROMPT_FOR_AUTHENTICATION");
                intent1.putExtra("authMethod", EpisodeInfoFragment.getFeed(fragment).getAuthMethod());
                intent1.putExtra("episodeId", EpisodeInfoFragment.getEpisodeItem(fragment).getEpisodeId());
                intent1.putExtra("feedId", EpisodeInfoFragment.getFeed(fragment).getFeedId());
                intent1.putExtra("feedName", EpisodeInfoFragment.getFeed(fragment).getName());
                StitcherApp.sendLocalBroadcast(intent1);
                break;
            }
        }
    }
}

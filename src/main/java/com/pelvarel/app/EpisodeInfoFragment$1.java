/*
 * A local broadcast receiver that keeps an EpisodeInfoFragment in step with listen-later,
 * playback, download and feed events. registerLocalReceiver subscribes to the twelve actions that
 * onReceive handles. Listen-later changes refresh only the action buttons. Playback and download
 * progress refresh both the episode views and the buttons. A finished download reloads the shown
 * episode from the database when the ids match. A feed load re-runs initData for a matching feed
 * and may open the episode list. All fragment state is read and written through
 * EpisodeInfoFragment's static accessors.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.pelvarel.receivers.StitcherBroadcastReceiver;

class EpisodeInfoFragment$1 extends StitcherBroadcastReceiver {
    final EpisodeInfoFragment fragment;

    EpisodeInfoFragment$1(EpisodeInfoFragment episodeInfoFragment, String s) {
        super(s);
        fragment = episodeInfoFragment;
    }

    public void onReceive(String action, Intent intent) {
        // flag never changes, so flag3 and flag4 simply hold the match results computed below.
        boolean flag = true;

        boolean flag3;
        boolean flag4;
        switch (action) {
            case "ADDED_LISTEN_LATER_EPISODE":
            case "REMOVED_LISTEN_LATER_EPISODE":
                EpisodeInfoFragment.updateActionButtons(fragment);
                return;

            case "DOWNLOAD_STARTED":
            case "DOWNLOAD_STOPPED":
            case "DOWNLOAD_UPDATED":
            case "NOW_PLAYING_INFO":
            case "PLAYBACK_LOADING":
            case "PLAYBACK_STARTED":
            case "PLAYBACK_STOPPED":
                EpisodeInfoFragment.updateEpisodeViews(fragment);
                EpisodeInfoFragment.updateActionButtons(fragment);
                return;

            case "DOWNLOAD_FAILED":
            case "DOWNLOAD_SUCCEEDED":
                // 0 is the default when the extra is absent, and it is treated as no match.
                long episodeId = intent.getLongExtra("episodeId", 0L);
                if (episodeId != 0L && EpisodeInfoFragment.getEpisodeItem(fragment) != null &&
                        EpisodeInfoFragment.getEpisodeItem(fragment).getEpisodeId() == episodeId) {
                    flag3 = flag;
                } else {
                    flag3 = false;
                }
                // Example: DOWNLOAD_SUCCEEDED with episodeId 42 while the fragment shows episode
                // 42 reloads episode 42 from the database and redraws. An episodeId of 43, or a
                // missing extra, changes nothing.
                if (flag3) {
                    EpisodeInfoFragment.setEpisode(fragment, EpisodeInfoFragment.getDatabase(fragment).getEpisode(episodeId));
                    if (EpisodeInfoFragment.getEpisodeItem(fragment) != null)
                        EpisodeInfoFragment.setEpisode(fragment, EpisodeInfoFragment.getEpisodeItem(fragment).getEpisode());
                    EpisodeInfoFragment.updateEpisodeViews(fragment);
                }
                return;

            case "FEED_LOADED":
                long feedId = intent.getLongExtra("feedId", 0L);
                // A feed matches when the loaded id equals either its alternate feed id or its
                // refresh feed id. An id of 0, or no current feed, never matches.
                if (feedId != 0L && EpisodeInfoFragment.getFeed(fragment) != null &&
                    (feedId == EpisodeInfoFragment.getFeed(fragment).getAlternateFeedId() || feedId == EpisodeInfoFragment.getFeed(fragment).getRefreshFeedId())) {
                    flag4 = flag;
                } else {
                    flag4 = false;
                }
                if (flag4) {
                    fragment.initData(EpisodeInfoFragment.getAfterLoadAction(fragment));
                    // The waiting flag is set when a click asked for a feed refresh. When the
                    // matching load arrives, the flag is cleared, and if the feed now has episode
                    // ids the episode list listener runs with a null view to open the list.
                    if (EpisodeInfoFragment.isWaitingForRefresh(fragment)) {
                        EpisodeInfoFragment.setWaitingForRefresh(fragment, false);
                        if (EpisodeInfoFragment.getFeed(fragment) != null && !TextUtils.isEmpty(EpisodeInfoFragment.getFeed(fragment).getEpisodeIds()))
                            EpisodeInfoFragment.getEpisodeListListener(fragment).onClick(null);
                        return;
                    }
                }
                break;

        }
    }

    @Override
    public void registerLocalReceiver() {
        // These actions must stay in step with the case labels in onReceive; an action that is
        // handled there but not added here is not subscribed.
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("ADDED_LISTEN_LATER_EPISODE");
        intentfilter.addAction("REMOVED_LISTEN_LATER_EPISODE");
        intentfilter.addAction("NOW_PLAYING_INFO");
        intentfilter.addAction("PLAYBACK_LOADING");
        intentfilter.addAction("PLAYBACK_STARTED");
        intentfilter.addAction("PLAYBACK_STOPPED");
        intentfilter.addAction("DOWNLOAD_STARTED");
        intentfilter.addAction("DOWNLOAD_STOPPED");
        intentfilter.addAction("DOWNLOAD_UPDATED");
        intentfilter.addAction("DOWNLOAD_SUCCEEDED");
        intentfilter.addAction("DOWNLOAD_FAILED");
        intentfilter.addAction("FEED_LOADED");
        registerLocalReceiver(intentfilter);
    }
}

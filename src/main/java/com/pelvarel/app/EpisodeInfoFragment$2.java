/*
 * Click handler for the episode list in EpisodeInfoFragment. When no refresh is pending and the
 * label, the feed and a live activity are all present, it opens the feed's episode list if the
 * feed has episode ids. Otherwise it shows the offline dialog when the device is offline. If
 * online, it marks the fragment as waiting, sets the label to a refreshing message and asks
 * LoaderService to load the refresh feed. The FEED_LOADED handling in EpisodeInfoFragment$1 clears
 * the waiting flag when that load arrives.
 */
package com.pelvarel.app;

import android.text.TextUtils;
import android.view.View;

import com.pelvarel.services.LoaderService;

class EpisodeInfoFragment$2
        implements android.view.View.OnClickListener {
    final EpisodeInfoFragment fragment;

    EpisodeInfoFragment$2(EpisodeInfoFragment episodeInfoFragment) {
        fragment = episodeInfoFragment;
    }


    @Override
    public void onClick(View view) {
        // While a refresh is pending, every click does nothing, so repeated taps cannot start more
        // loads.
        if (!EpisodeInfoFragment.isWaitingForRefresh(fragment) &&
                EpisodeInfoFragment.getEpisodeListLabel(fragment) != null &&
                EpisodeInfoFragment.getFeed(fragment) != null &&
                EpisodeInfoFragment.getBaseActivity(fragment) != null &&
                !EpisodeInfoFragment.getBaseActivity(fragment).isFinishedOrDestroyed()) {
            if (TextUtils.isEmpty(EpisodeInfoFragment.getFeed(fragment).getEpisodeIds())) {
                if (EpisodeInfoFragment.getDeviceInfo(fragment).isOffline()) {
                    EpisodeInfoFragment.getBaseActivity(fragment).showOfflineDialog();
                } else {
                    EpisodeInfoFragment.setWaitingForRefresh(fragment, true);
                    EpisodeInfoFragment.getEpisodeListLabel(fragment).setText(EpisodeInfoFragment.getBaseActivity(fragment).getString(
                            R.string.refreshing_feed_dialog_format));
                    LoaderService.ProtocolLoader.loadFeed(
                            EpisodeInfoFragment.getFeed(fragment).getRefreshFeedId(), false);
                    return;
                }
            } else {
                EpisodeInfoFragment.getBaseActivity(fragment).showEpisodeList(
                        EpisodeInfoFragment.getFeed(fragment));
            }
        }
    }
}

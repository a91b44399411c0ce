/*
 * Click handler that starts the episode download through EpisodeInfoFragment.startDownload, or
 * shows the offline dialog instead when the device is offline.
 */
package com.pelvarel.app;

import android.view.View;

class EpisodeInfoFragment$5 implements android.view.View.OnClickListener {
    final EpisodeInfoFragment fragment;

    EpisodeInfoFragment$5(EpisodeInfoFragment episodeInfoFragment) {
        fragment = episodeInfoFragment;
    }

    @Override
    public void onClick(View view) {
        if (EpisodeInfoFragment.getDeviceInfo(fragment).isOffline()) {
            EpisodeInfoFragment.getBaseActivity(fragment).showOfflineDialog();
        } else {
            EpisodeInfoFragment.startDownload(fragment);
        }
    }
}

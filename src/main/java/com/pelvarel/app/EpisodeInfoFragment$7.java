/*
 * Click handler that forwards the clicked view to onRowClick when the device is online, and
 * otherwise shows the offline dialog on the fragment's activity cast to BaseActivity.
 */
package com.pelvarel.app;

import android.view.View;

class EpisodeInfoFragment$7 implements android.view.View.OnClickListener {
    final EpisodeInfoFragment fragment;

    EpisodeInfoFragment$7(EpisodeInfoFragment episodeInfoFragment) {
        fragment = episodeInfoFragment;
    }

    @Override
    public void onClick(View view) {
        if (EpisodeInfoFragment.getDeviceInfo(fragment).isOffline()) {
            BaseActivity.class.cast(EpisodeInfoFragment.getBaseActivity(fragment)).showOfflineDialog();
            return;
        } else {
            fragment.onRowClick(view);
            return;
        }
    }
}

/*
 * Click handler that, on non-tablet devices, sets the description view's maximum line count to the
 * value from getDescriptionMaxLines. On tablets, or when there is no description view, nothing
 * changes.
 */
package com.pelvarel.app;

import android.view.View;

class EpisodeInfoFragment$4 implements android.view.View.OnClickListener {
    final EpisodeInfoFragment fragment;

    EpisodeInfoFragment$4(EpisodeInfoFragment episodeInfoFragment) {
        fragment = episodeInfoFragment;
    }

    @Override
    public void onClick(View view) {
        if (!EpisodeInfoFragment.getDeviceInfo(fragment).isTablet() &&
                EpisodeInfoFragment.getDescriptionView(fragment) != null) {
            EpisodeInfoFragment.getDescriptionView(fragment).setMaxLines(
                    EpisodeInfoFragment.getSessionInfo(fragment).getDescriptionMaxLines());
        }
    }
}

/*
 * Click handler that passes the clicked view on to the fragment's handleShareBtnClick.
 */
package com.pelvarel.app;

import android.view.View;

class EpisodeInfoFragment$6 implements android.view.View.OnClickListener {
    final EpisodeInfoFragment fragment;

    EpisodeInfoFragment$6(EpisodeInfoFragment EpisodeInfoFragment) {
        fragment = EpisodeInfoFragment;
    }

    @Override
    public void onClick(View view) {
        fragment.handleShareBtnClick(view);
    }
}

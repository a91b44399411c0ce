/*
 * Click handler that turns off the fragment's available-offline state and then has OfflineUtils
 * run its update.
 */
package com.pelvarel.app;

import android.view.View;
import android.view.View.OnClickListener;

import com.pelvarel.utils.OfflineUtils;

class EpisodeListFragment2$12 implements OnClickListener {
   final EpisodeListFragment2 fragment;

   EpisodeListFragment2$12(EpisodeListFragment2 fragment) {
      this.fragment = fragment;
   }

   public void onClick(View view) {
      this.fragment.setAvailableOffline(false);
      OfflineUtils.update();
   }
}

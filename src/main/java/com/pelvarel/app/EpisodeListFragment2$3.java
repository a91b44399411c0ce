/*
 * Dialog button handler that reads the fragment's current available-offline flag. It applies that
 * flag to the fragment and stores it through OfflineUtils under the key pair 13, 0.
 */
package com.pelvarel.app;

import android.content.DialogInterface;

import com.pelvarel.utils.OfflineUtils;

class EpisodeListFragment2$3 implements DialogInterface.OnClickListener {
   final EpisodeListFragment2 fragment;

   EpisodeListFragment2$3(EpisodeListFragment2 fragment) {
      this.fragment = fragment;
   }

   public void onClick(DialogInterface dialog, int which) {
      boolean enabled = this.fragment.isAvailableOffline();
      EpisodeListFragment2.setAvailableOffline(this.fragment, enabled);
      OfflineUtils.setAvailableOffline(13L, 0L, enabled);
   }
}

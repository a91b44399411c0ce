/*
 * Dialog button handler that turns available-offline off, both on the fragment and in OfflineUtils
 * under key pair 13, 0. It does this whichever button was pressed.
 */
package com.pelvarel.app;

import android.content.DialogInterface;

import com.pelvarel.utils.OfflineUtils;

class EpisodeListFragment2$4 implements DialogInterface.OnClickListener {
   final EpisodeListFragment2 fragment;

   EpisodeListFragment2$4(EpisodeListFragment2 fragment) {
      this.fragment = fragment;
   }

   public void onClick(DialogInterface dialog, int which) {
      EpisodeListFragment2.setAvailableOffline(this.fragment, false);
      OfflineUtils.setAvailableOffline(13L, 0L, false);
   }
}

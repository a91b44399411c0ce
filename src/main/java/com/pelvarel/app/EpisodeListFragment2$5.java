/*
 * Dialog button handler that ignores which button was pressed and shows the fragment's offline
 * dialog again.
 */
package com.pelvarel.app;

import android.content.DialogInterface;

class EpisodeListFragment2$5 implements DialogInterface.OnClickListener {
   final EpisodeListFragment2 fragment;

   EpisodeListFragment2$5(EpisodeListFragment2 fragment) {
      this.fragment = fragment;
   }

   public void onClick(DialogInterface dialog, int which) {
      EpisodeListFragment2.showOfflineDialog(this.fragment);
   }
}

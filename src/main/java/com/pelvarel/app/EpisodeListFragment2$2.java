/*
 * Listener for the available-offline switch. Turning it on shows the offline dialog when the
 * SEEN_AVAILABLE_OFFLINE preference check passes; otherwise it starts downloading every episode in
 * the list. Turning it off stops the download of all episodes.
 */
package com.pelvarel.app;

import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

class EpisodeListFragment2$2 implements OnCheckedChangeListener {
   final EpisodeListFragment2 fragment;

   EpisodeListFragment2$2(EpisodeListFragment2 fragment) {
      this.fragment = fragment;
   }

   public void onCheckedChanged(CompoundButton button, boolean checked) {
      if(checked) {
         if(EpisodeListFragment2.prefs(this.fragment).n("SEEN_AVAILABLE_OFFLINE")) {
            EpisodeListFragment2.showOfflineDialog(this.fragment);
         } else {
            EpisodeListFragment2.setAvailableOffline(this.fragment, false);
            EpisodeListFragment2.startDownloadAll(this.fragment);
         }
      } else {
         EpisodeListFragment2.stopDownloadAll(this.fragment);
      }

   }
}

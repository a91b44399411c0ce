/*
 * Receiver that keeps the fragment's list in step with download progress. Action strings are first
 * mapped to event codes. The codes then decide between refreshing the adapter, doing nothing, and
 * updating the empty state.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.content.IntentFilter;

import com.pelvarel.api.classes.Episode;
import com.pelvarel.receivers.StitcherBroadcastReceiver;

class EpisodeListFragment2$8 extends StitcherBroadcastReceiver {
   final EpisodeListFragment2 fragment;

   EpisodeListFragment2$8(EpisodeListFragment2 fragment, String name) {
      super(name);
      this.fragment = fragment;
   }

   public void onReceive(String action, Intent intent) {
      // Actions with no case, such as DOWNLOAD_INCOMPLETE and SYNC_STATUS_UPDATE, keep -1 and fall
      // to the default branch below.
      int event = -1;
      switch(action) {
      case "DOWNLOAD_SUCCEEDED":
         event = 3;
         break;
      case "DOWNLOAD_FAILED":
         event = 4;
         break;
      case "DOWNLOAD_STARTED":
         event = 0;
         break;
      case "DOWNLOAD_STOPPED":
         event = 1;
         break;
      case "DOWNLOAD_UPDATED":
         event = 2;
         break;
      default:
         break;
      }

      switch(event) {
      // Start, stop and update events refresh the adapter whichever episode they concern.
      case 0:
      case 1:
      case 2:
         EpisodeListFragment2.refreshAdapter(this.fragment);
         break;
      case 3:
      case 4:
         // Only refresh when the finished episode is in this list
         if(Episode.indexOf(Long.valueOf(intent.getLongExtra("episodeId", 0L)), EpisodeListFragment2.episodes(this.fragment)) >= 0) {
            EpisodeListFragment2.refreshAdapter(this.fragment);
            return;
         }
         // A finished or failed download for an episode not in this list changes nothing. For
         // example, id 42 arriving while the list holds 7 and 9 ends here.
         break;
      default:
         // Only unmapped actions reach this branch, which updates the empty state without
         // refreshing the adapter.
         this.fragment.updateEmptyState();
      }

   }

   public void registerLocalReceiver() {
      IntentFilter filter = new IntentFilter();
      filter.addAction("DOWNLOAD_STARTED");
      filter.addAction("DOWNLOAD_STOPPED");
      filter.addAction("DOWNLOAD_UPDATED");
      filter.addAction("DOWNLOAD_SUCCEEDED");
      filter.addAction("DOWNLOAD_FAILED");
      filter.addAction("DOWNLOAD_INCOMPLETE");
      filter.addAction("SYNC_STATUS_UPDATE");
      this.registerLocalReceiver(filter);
   }
}

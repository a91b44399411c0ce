/*
 * Receiver that follows playback events. Now-playing updates redraw the existing adapter rows,
 * while playback start and heard-status changes reload the whole list.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.content.IntentFilter;

import com.pelvarel.receivers.StitcherBroadcastReceiver;

class EpisodeListFragment2$9 extends StitcherBroadcastReceiver {
   final EpisodeListFragment2 fragment;

   EpisodeListFragment2$9(EpisodeListFragment2 fragment, String name) {
      super(name);
      this.fragment = fragment;
   }

   public void onReceive(String action, Intent intent) {
      int event = -1;
      switch(action) {
      case "PLAYBACK_STARTED":
         event = 1;
         break;
      case "NOW_PLAYING_INFO":
         event = 0;
         break;
      case "EPISODE_HEARD_STATUS_UPDATED":
         event = 2;
         break;
      default:
         break;
      }

      switch(event) {
      case 0:
         // When no adapter has been set yet, the now-playing event is skipped.
         if(this.fragment.getAdapter() != null) {
            this.fragment.getAdapter().notifyDataSetChanged();
            return;
         }
         break;
      case 1:
      case 2:
         // Execution falls into the empty default, so both codes end after a single reload.
         this.fragment.reloadList();
      default:
      }

   }

   public void registerLocalReceiver() {
      IntentFilter filter = new IntentFilter();
      filter.addAction("NOW_PLAYING_INFO");
      filter.addAction("PLAYBACK_STARTED");
      filter.addAction("EPISODE_HEARD_STATUS_UPDATED");
      this.registerLocalReceiver(filter);
   }
}

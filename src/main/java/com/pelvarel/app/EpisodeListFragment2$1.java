/*
 * Broadcast receiver tied to an EpisodeListFragment2 that reloads the fragment's list whenever any
 * of its registered actions arrives. Those actions cover Listen Later loads, station updates,
 * network changes and a set of error reports.
 */
package com.pelvarel.app;

import android.content.Intent;
import android.content.IntentFilter;

import com.pelvarel.receivers.StitcherBroadcastReceiver;

class EpisodeListFragment2$1 extends StitcherBroadcastReceiver {
   final EpisodeListFragment2 fragment;

   EpisodeListFragment2$1(EpisodeListFragment2 fragment, String name) {
      super(name);
      this.fragment = fragment;
   }

   /**
    * Every registered action leads to the same full reload, error or not, because the action is
    * never checked.
    */
   public void onReceive(String action, Intent intent) {
      this.fragment.reloadList();
   }

   /**
    * Builds the filter of eleven actions and hands it to the base class.
    */
   public void registerLocalReceiver() {
      IntentFilter filter = new IntentFilter();
      filter.addAction("LISTEN_LATER_LOADED");
      filter.addAction("STATION_UPDATED");
      filter.addAction("NETWORK_CONNECTED");
      filter.addAction("NETWORK_DISCONNECTED");
      filter.addAction("MAINTENANCE");
      filter.addAction("NO_NETWORK");
      filter.addAction("NO_USER_ERROR");
      filter.addAction("NO_USER_FOR_PW_RESET_ERROR");
      filter.addAction("USER_ALREADY_EXISTS_ERROR");
      filter.addAction("VERSION_ERROR");
      filter.addAction("GENERIC_ERROR");
      this.registerLocalReceiver(filter);
   }
}

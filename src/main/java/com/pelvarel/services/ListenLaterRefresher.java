/*
 * Runnable with no network call: it broadcasts LISTEN_LATER_LOADED and, when refreshEpisodes is
 * set, refreshes offline episodes for the given station and list. It passes false and forceRefresh
 * in the same way ListenLaterLoader does.
 */
package com.pelvarel.services;

import android.content.Intent;

import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.OfflineManager;

class ListenLaterRefresher
  implements Runnable
{
  final LoaderService service;
  final boolean refreshEpisodes;
  final long stationId;
  final long listId;
  final boolean forceRefresh;
  
  ListenLaterRefresher(LoaderService service, boolean refreshEpisodes, long stationId, long listId, boolean forceRefresh) {
    this.service = service;
    this.refreshEpisodes = refreshEpisodes;
    this.stationId = stationId;
    this.listId = listId;
    this.forceRefresh = forceRefresh;
  }
  
  public void run() {
    StitcherApp.broadcast(new Intent("LISTEN_LATER_LOADED"));
    
    if (this.refreshEpisodes)
      OfflineManager.updateOfflineEpisodes(this.stationId, this.listId, false, this.forceRefresh);
  }
}

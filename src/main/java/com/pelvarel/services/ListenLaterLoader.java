/*
 * Runnable that reloads station 13 with list 0 from the database through a bw request, saves it
 * with saveListenLater and broadcasts LISTEN_LATER_LOADED. It can then refresh offline episodes
 * for stationId and listId. Errors are reported only when reportErrors is set, and the caching
 * flag is cleared in finally when setLoading is set.
 */
package com.pelvarel.services;

import android.content.Intent;
import android.support.v7.bw;

import com.pelvarel.api.classes.Station;
import com.pelvarel.app.StitcherApp;
import com.pelvarel.utils.OfflineManager;

class ListenLaterLoader
  implements Runnable
{
  final LoaderService service;
  final boolean forceUpdate;
  final int loadType;
  final boolean setLoading;
  final long stationId;
  final long listId;
  final boolean reportErrors;
  final int requestCode;
  
  ListenLaterLoader(LoaderService service, boolean forceUpdate, int loadType, boolean setLoading, long stationId, long listId, boolean reportErrors, int requestCode) {
    this.service = service;
    this.forceUpdate = forceUpdate;
    this.loadType = loadType;
    this.setLoading = setLoading;
    this.stationId = stationId;
    this.listId = listId;
    this.reportErrors = reportErrors;
    this.requestCode = requestCode;
  }
  
  public void run() {
    try {
      Station virtualStation = LoaderService.getDatabase(this.service).getStation(13L, 0L);
      bw.a response = new bw(this.forceUpdate).a(virtualStation, this.loadType);
      
      if (LoaderService.isSuccess(this.service, response.a())) {
        LoaderService.saveListenLater(this.service, response);
        StitcherApp.broadcast(new Intent("LISTEN_LATER_LOADED"));
        
        // setLoading enables both the offline refresh here and the flag reset below, so the two
        // always go together.
        if (this.setLoading) {
          OfflineManager.updateOfflineEpisodes(this.stationId, this.listId, false, this.forceUpdate);
        }
      } else if (this.reportErrors) {
        LoaderService.handleFailure(this.service, response, this.requestCode);
      }
    } finally {
      if (this.setLoading)
        LoaderService.getAppState(this.service).setCaching(false);
    }
  }
}

/*
 * Runnable that loads one station or playlist through a bw request, saves it, can refresh offline
 * episodes, and replies as a playlist or a station depending on asPlaylist. Failures are reported
 * only when reportErrors is set. When setLoading is set, the caching flag is cleared in finally on
 * every path.
 */
package com.pelvarel.services;

import android.support.v7.bw;

import com.pelvarel.api.classes.Playlist;
import com.pelvarel.api.classes.Station;
import com.pelvarel.utils.OfflineManager;

class FeedOrPlaylistLoader
  implements Runnable
{
  final LoaderService service;
  final long id;
  final long listId;
  final boolean forceRefresh;
  final int loadType;
  final boolean setLoading;
  final boolean asPlaylist;
  final int requestCode;
  final long lastId;
  final boolean reportErrors;
  
  FeedOrPlaylistLoader(LoaderService service, long id, long listId, boolean forceRefresh, int loadType, boolean setLoading, boolean asPlaylist, int requestCode, long lastId, boolean reportErrors) {
    this.service = service;
    this.id = id;
    this.listId = listId;
    this.forceRefresh = forceRefresh;
    this.loadType = loadType;
    this.setLoading = setLoading;
    this.asPlaylist = asPlaylist;
    this.requestCode = requestCode;
    this.lastId = lastId;
    this.reportErrors = reportErrors;
  }
  
  public void run() {
    try {
      Station asset;
      // Ids 1 and 3 are wrapped as Playlist and all others as Station. This choice is separate
      // from asPlaylist, which only picks the reply.
      if ((id == 1L) || (id == 3L)) {
        asset = new Playlist(id, listId);
      } else {
        asset = new Station(id, listId);
      }
      bw.a response = new bw(forceRefresh).a(asset, loadType);
      if (LoaderService.isSuccess(service, response.a())) {
        LoaderService.saveStation(service, response);
        if (setLoading) {
          OfflineManager.updateOfflineEpisodes(id, listId, false, forceRefresh);
        }
        if (asPlaylist) {
          LoaderService.sendPlaylistLoaded(service, requestCode, id, listId, lastId);
        } else {
          LoaderService.sendStationLoaded(service, requestCode, id, listId, lastId);
        }
      } else if (reportErrors) {
        LoaderService.handleFailure(service, response, requestCode);
      }
    } finally {
      if (setLoading)
        LoaderService.getAppState(this.service).setCaching(false);
    }
  }
}

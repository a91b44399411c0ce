/*
 * Runnable that builds a Station from stationId, feedId and the playlist label, and loads it
 * through a bw request with the playlist's ids. It saves the result as a station playlist and
 * replies station-loaded using ids from the response.
 */
package com.pelvarel.services;

import android.support.v7.bw;

import com.pelvarel.api.classes.Playlist2;
import com.pelvarel.api.classes.Station;

class StationPlaylistLoader
  implements Runnable
{
  final LoaderService service;
  final long stationId;
  final long feedId;
  final Playlist2 playlist;
  final int requestCode;
  
  StationPlaylistLoader(LoaderService service, long stationId, long feedId, Playlist2 playlist, int requestCode) {
    this.service = service;
    this.stationId = stationId;
    this.feedId = feedId;
    this.playlist = playlist;
    this.requestCode = requestCode;
  }
  
  public void run() {
    // playlist must not be null, since its label and ids are read before the request.
    bw.a response = new bw(false).a(new Station(stationId, feedId, playlist.getLabel()), playlist.getIds());
    if (LoaderService.isSuccess(this.service, response.a())) {
      LoaderService.saveStationPlaylist(this.service, response);
      LoaderService.sendStationLoaded(this.service, this.requestCode, response.b.getId(), response.b.getListId(), 0L);
    } else {
      LoaderService.handleFailure(this.service, response, this.requestCode);
    }
  }
}

/*
 * Runnable that loads station 7 with list 0 from the database through a bw request, passing
 * startIndex as the second argument. It saves only the station's podcasts and replies
 * station-loaded with the ids from the response.
 */
package com.pelvarel.services;

import android.support.v7.bw;

import com.pelvarel.api.classes.Station;

class StationEpisodeLoader
  implements Runnable
{
  final LoaderService service;
  final int startIndex;
  final int requestCode;
  
  StationEpisodeLoader(LoaderService service, int start, int requestCode) {
    this.service = service;
    this.startIndex = start;
    this.requestCode = requestCode;
  }
  
  public void run() {
    Station virtualStation = LoaderService.getDatabase(service).getStation(7L, 0L);
    bw.a response = new bw(false).a(virtualStation, this.startIndex);
    
    if (LoaderService.isSuccess(service, response.a())) {
      LoaderService.savePodcasts(service, response.b.getPodcasts());
      LoaderService.sendStationLoaded(service, this.requestCode, response.b.getId(), response.b.getListId(), 0L);
    } else {
      LoaderService.handleFailure(service, response, this.requestCode);
    }
  }
}

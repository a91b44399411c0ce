/*
 * Runnable that loads a feed through a bi request with stationId and saves it on success. It
 * always sends a reply: feed-loaded-and-play when fromCache is set and the request succeeded, and
 * a plain feed-loaded reply otherwise.
 */
package com.pelvarel.services;

import android.support.v7.bi;

class StationEpisodesLoader
  implements Runnable
{
  final LoaderService service;
  final long stationId;
  final boolean fromCache;
  final int requestCode;
  final long listId;
  final long feedId;
  final boolean forcePreload;
  
  StationEpisodesLoader(LoaderService service, long stationId, boolean fromCache, int requestCode, long listId, long feedId, boolean forcePreload) {
    this.service = service;
    this.stationId = stationId;
    this.fromCache = fromCache;
    this.requestCode = requestCode;
    this.listId = listId;
    this.feedId = feedId;
    this.forcePreload = forcePreload;
  }
  
  public void run() {
    bi.a response = new bi().a(this.stationId);
    
    if (LoaderService.isSuccess(service, response.a())) {
      LoaderService.saveFeed(service, response);
      if (this.fromCache) {
        LoaderService.sendFeedLoadedAndPlay(service, this.requestCode, this.listId, this.feedId, this.stationId, this.forcePreload);
      } else {
        LoaderService.sendFeedLoaded(service, this.requestCode, this.listId, this.feedId, this.stationId);
      }
    } else {
      // A failure sends the same plain reply as a non-playing success and does not call
      // handleFailure.
      LoaderService.sendFeedLoaded(service, this.requestCode, this.listId, this.feedId, this.stationId);
    }
  }
}

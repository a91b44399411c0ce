/*
 * Runnable that loads a feed for a source id and type through a bi request and saves it. It then
 * sends either a feed-loaded-and-play reply or a plain feed-loaded reply, both with list and feed
 * ids of 0.
 */
package com.pelvarel.services;

import android.support.v7.bi;

class EpisodeLoader
  implements Runnable
{
  final LoaderService service;
  final String sourceId;
  final String sourceType;
  final boolean autoPlay;
  final int requestCode;
  
  EpisodeLoader(LoaderService service, String sourceId, String sourceType, boolean autoPlay, int requestCode) {
    this.service = service;
    this.sourceId = sourceId;
    this.sourceType = sourceType;
    this.autoPlay = autoPlay;
    this.requestCode = requestCode;
  }
  
  public void run() {
    bi.a response = new bi().a(this.sourceId, this.sourceType);
    if (LoaderService.isSuccess(this.service, response.a())) {
      LoaderService.saveFeed(this.service, response);
      // The id of response.a, held as episodeId, goes in the last id slot of either reply.
      long episodeId = response.a.getId();
      if (this.autoPlay) {
        LoaderService.sendFeedLoadedAndPlay(this.service, this.requestCode, 0L, 0L, episodeId, true);
      } else {
        LoaderService.sendFeedLoaded(this.service, this.requestCode, 0L, 0L, episodeId);
      }
    } else {
      LoaderService.handleFailure(this.service, response, this.requestCode);
    }
  }
}
